/*
 * Declares a final class with no fields or methods.
 */
package com.welnevo;

public final class EmptyHolder {
}
