/*
 * Declares an empty marker interface with no methods to implement.
 */
package com.welnevo;

public interface ConfigMarker {
}
