/*
 * Checked exception that carries a message, with two static string constants for use as such
 * messages.
 */
package com.nordara.storm.encoder.exceptions;

public class SPSException extends Exception
{
    public static String INCORRECT_NAL_EXCEPTION = "incorrectNALException";
    public static String MISSING_ZERO_2BITS = "missingZero2Bits";
    
    public SPSException( String aErrorMessage )
    {
        super( aErrorMessage );
    }
}
