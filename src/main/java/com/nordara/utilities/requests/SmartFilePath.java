/*
 * Offers a static generateURL method taking any number of path strings.
 */
package com.nordara.utilities.requests;

public class SmartFilePath {
	public static void generateURL (String ... path) {
	}
}
