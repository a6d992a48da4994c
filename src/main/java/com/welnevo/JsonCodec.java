/*
 * Combines Converter and ReverseConverter into one interface without adding methods.
 */
package com.welnevo;

public interface JsonCodec extends Converter, ReverseConverter {

}
