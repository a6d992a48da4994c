/*
 * Declares an empty abstract class with no members or behaviour.
 */
package com.welnevo;

public abstract class AbstractPlaceholder {
}
