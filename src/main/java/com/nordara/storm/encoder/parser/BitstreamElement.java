/*
 * Abstract base for elements that write themselves to an OutputStream.
 */
package com.nordara.storm.encoder.parser;

import java.io.IOException;
import java.io.OutputStream;

public abstract class BitstreamElement 
{
    public abstract void write( OutputStream aOut ) throws IOException;
}
