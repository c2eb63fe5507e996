/*
 * Declares a public class with no members.
 */
package com.nordara.storm.encoder;

public class ScalingBitStorate {

}
