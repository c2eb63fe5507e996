/*
 * Holds only an empty constructor that is declared to throw URISyntaxException, which callers must
 * handle.
 */
package com.nordara;

import java.net.URISyntaxException;

public class WSDumper {

    public WSDumper() throws URISyntaxException {
    }
}
