/*
 * Declares an empty final class with no members or behaviour.
 */
package com.welnevo;

public final class PlaceholderHolder {
}
