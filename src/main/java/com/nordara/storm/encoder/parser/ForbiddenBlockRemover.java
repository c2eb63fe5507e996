/*
 * Converts H.264 NAL bytes between their escaped form and their raw form. In the escaped form, a
 * 0x03 byte follows any two zero bytes that would otherwise come before a byte of 0x03 or less.
 * checkForForbiddenMark strips these bytes through jcodec's H264Utils.unescapeNAL, and
 * checkForForbiddenZeros inserts them while streaming through the input. The two private helpers
 * do the same work into a fixed-size array, given a count of changes. Every method is static, and
 * they share no state.
 */
package com.nordara.storm.encoder.parser;

import com.nordara.utilities.bytes.InfiniteByteArray;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.jcodec.codecs.h264.H264Utils;

/**
 * Class to remove forbidden blocks within the data bytes.
 */
public class ForbiddenBlockRemover
{
    /**
     * The result is a new array, separate from aData, sized to the buffer's limit after
     * unescaping.
     */
    public static byte[] checkForForbiddenMark( byte[] aData )
    {
        // The buffer wraps aData, so unescaping rewrites aData in place; only the bytes up to
        // the new limit are returned.
        ByteBuffer dataBuffer = ByteBuffer.wrap( aData );
        
        H264Utils.unescapeNAL( dataBuffer );
        
        return Arrays.copyOf( dataBuffer.array(), dataBuffer.limit() );
    }
    
    /**
     * Removes every 0x03 that follows a 0x0000 block.
     */
    private static byte[] removeForbiddenMarks( byte[] aData, int aOccurences )
    {
        // aOccurences must equal the number of skipped bytes. A larger count overflows newData,
        // and a smaller one leaves trailing zero bytes.
        byte[] newData = new byte[aData.length - aOccurences];
        int newDataPos = 0;
        
        // Matches are judged on input bytes, so 00 00 03 03 becomes 00 00 03. The second 0x03
        // follows 00 03 in the input and is kept.
        for( int i = 0; i < aData.length; i++ )
        {
            if( i < 2 )
            {
                newData[newDataPos] = aData[i];
                newDataPos++;
            }
            else if( aData[i] == 0x03 && aData[i-1] == 0x00 && aData[i-2] == 0x00 )
            {
                // Skip the emulation prevention byte.
            }
            else
            {
                newData[newDataPos] = aData[i];
                newDataPos++;
            }
        }
        
        return newData;
    }
    
    /**
     * Method to insert 0x03 to prevent wrong expression of 0x000000, 0x000001,
     * 0x000002, 0x000003 block.
     */
    public static byte[] checkForForbiddenZeros( byte[] aData )
    {
        ByteBuffer dataBuffer = ByteBuffer.wrap( aData );
        InfiniteByteArray infiniteByteArray = new InfiniteByteArray( 10000 );
        
        // The first two bytes seed the look-back window and are copied unchanged. Input shorter
        // than two bytes makes these get calls throw BufferUnderflowException.
        byte beforePrevious = dataBuffer.get();
        byte previous =  dataBuffer.get();
        byte tobyte;
        
        infiniteByteArray.put( beforePrevious );
        infiniteByteArray.put( previous );
        
        while( dataBuffer.hasRemaining() )
        {
            tobyte = dataBuffer.get();
            
            // Masking with 0xff compares the byte as unsigned, so values from 0x80 up, which are
            // negative in Java, do not count as 0x03 or less.
            if(beforePrevious == 0x00 && previous == 0x00 && ( tobyte & 0xff ) <= 0x03 )
            {
                infiniteByteArray.put( (byte)3 );
                
                // The inserted 0x03 enters the window. For example, 00 00 00 00 becomes 00 00 03
                // 00 00, because after the insert the window is 03 00 and the fourth zero passes
                // through.
                beforePrevious = previous;
                previous = (byte)3;
            }

            infiniteByteArray.put( tobyte );
            
            beforePrevious = previous;
            previous = tobyte;
        }
        
        return infiniteByteArray.getByteArray();
    }
    
    private static byte[] addForbiddenMarks( byte[] aData, int aOccurences )
    {
        byte[] newData = new byte[aData.length + aOccurences];
        int newDataPos = 0;
        
        for( int i = 0; i < aData.length; i++ )
        {
            if( i < 2 )
            {
                newData[newDataPos] = aData[i];
                newDataPos++;
            }
            else if( aData[i] == 0x00 && aData[i-1] == 0x00 && aData[i-2] == 0x00 )
            {
                // Each match writes 0x03 and then the input byte, judged on input bytes only. So
                // 00 00 00 00 matches at both the third and fourth byte and becomes 00 00 03 00 03
                // 00.
                newData[newDataPos] = 0x03;
                newData[newDataPos + 1] = 0x00;
                newDataPos += 2;
            }
            else if( aData[i] == 0x01 && aData[i-1] == 0x00 && aData[i-2] == 0x00 )
            {
                newData[newDataPos] = 0x03;
                newData[newDataPos + 1] = 0x01;
                newDataPos += 2;
            }
            else if( aData[i] == 0x02 && aData[i-1] == 0x00 && aData[i-2] == 0x00 )
            {
                newData[newDataPos] = 0x03;
                newData[newDataPos + 1] = 0x02;
                newDataPos += 2;
            }
            else if( aData[i] == 0x03 && aData[i-1] == 0x00 && aData[i-2] == 0x00 )
            {
                newData[newDataPos] = 0x03;
                newData[newDataPos + 1] = 0x03;
                newDataPos += 2;
            }
            else
            {
                newData[newDataPos] = aData[i];
                newDataPos++;
            }
        }
        
        return newData;
    } 
}
