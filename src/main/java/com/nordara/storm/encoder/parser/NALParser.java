/*
 * Splits H.264 packet payloads into NALBox units and rebuilds length-prefixed payloads from them,
 * keeping the latest sequence and picture parameter sets parsed with jcodec. parsePacketToNALS
 * reads length-prefixed units, unescapes each one through ForbiddenBlockRemover, and records any
 * SPS or PPS it meets. When a prefix does not fit the remaining bytes, it falls back to the same
 * byte scan that readSPS and readPPS use, over the whole payload. parseNALStoByteArray goes the
 * other way, re-escaping each unit into one shared InfiniteByteArray. The store flags decide
 * whether each parsed set is also appended to a list.
 */
package com.nordara.storm.encoder.parser;

import com.nordara.media.muxer.containers.IVideoPacket;
import com.nordara.storm.encoder.container.NALBox;
import com.nordara.utilities.bytes.ByteBufferUtilities;
import com.nordara.utilities.bytes.ByteUtilities;
import com.nordara.utilities.bytes.InfiniteByteArray;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.jcodec.codecs.h264.io.model.NALUnit;
import org.jcodec.codecs.h264.io.model.NALUnitType;
import org.jcodec.codecs.h264.io.model.PictureParameterSet;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.codecs.h264.io.model.SliceHeader;

/**
 * Class to read an array of bytes in NALs
 */
public class NALParser 
{
    /**
     * Loop counter reused by several methods. It carries nothing between calls, and each loop
     * finishes before the next method reuses it.
     */
    private int i = 0;
    /**
     * Both store flags stay false under the no-argument constructor, so spsList and ppsList stay
     * empty there.
     */
    private boolean storePPS = false;
    private boolean storeSPS = false;
    /**
     * Null until the first SPS is parsed; each later parse replaces it.
     */
    private SeqParameterSet lastestSPSUnit;
    private PictureParameterSet latestPPSUnit;
    
    private List<SeqParameterSet> spsList;
    private List<PictureParameterSet> ppsList;
    
    private SliceHeader genericPSliceHeader;
    private NALUnit genericNALUnit;
    
    /**
     * Reused by every parseNALStoByteArray call on this instance.
     */
    private final InfiniteByteArray infiniteByteArray;
    
    public NALParser()
    {
        spsList = new ArrayList<>();
        ppsList = new ArrayList<>();
        infiniteByteArray = new InfiniteByteArray( 1000 );
    }
    
    public NALParser( boolean aStorePPS, boolean aStoreSPS )
    {
        storePPS = aStorePPS;
        storeSPS = aStoreSPS;
        spsList = new ArrayList<>();
        ppsList = new ArrayList<>();
        infiniteByteArray = new InfiniteByteArray( 1000 );
    }
    
    public final boolean readSPS( byte[] aByteArray )
    {
        boolean isSuccessfull = false;
        int spsPosition = -1;
        
        // 0x67 is an H.264 NAL header byte with nal_ref_idc 3 and type 7 (SPS). The scan stops at
        // the first match, as the bytes of the set that follow may hold the same value.
        for( i = 0; i < aByteArray.length; i++ )
        {
            if( aByteArray[i] == 0x67 )
            {
                spsPosition = i;
                break;
            }
        }
        
        // Only a match past index 0 counts. A 0x67 at index 0, or none at all, returns false and
        // leaves the state unchanged.
        if( spsPosition > 0 )
        {
            NALBox spsNALBox = grabSPSNALBox( aByteArray, spsPosition );

            SeqParameterSet sps = SeqParameterSet.read( spsNALBox.getByteBuffer( 1 ) );
            
            lastestSPSUnit = sps;
            
            if( storeSPS )
            {
                spsList.add( sps );
            }
            
            isSuccessfull = true;
        }
        
        return isSuccessfull;
    }
    
    private final NALBox grabSPSNALBox( byte[] aByteArray, int aSPSPosition )
    {
        // The copy runs from the header byte to the end of aByteArray, so it also holds whatever
        // follows the SPS.
        byte[] spsArray = new byte[aByteArray.length - aSPSPosition];
        
        for( i = 0; i < aByteArray.length - aSPSPosition; i++ )
        {
            spsArray[i] = aByteArray[i + aSPSPosition];
        }
        
        // Only the copy is unescaped; aByteArray itself is passed as the NALBox's second argument.
        return new NALBox( ForbiddenBlockRemover.checkForForbiddenMark( spsArray ), aByteArray );
    }
    
    public final boolean readPPS( byte[] aByteArray )
    {
        boolean isSuccessfull = false;
        int ppsPosition = -1;
        
        // With no break, the last 0x68 wins, while readSPS takes the first 0x67. 0x68 is the
        // header byte of a PPS with nal_ref_idc 3; for example, with 0x68 at indexes 3 and 9,
        // ppsPosition ends as 9.
        for( i = 0; i < aByteArray.length; i++ )
        {
            if( aByteArray[i] == 0x68 )
            {
                ppsPosition = i;
            }
        }
        
        if( ppsPosition > 0 )
        {
            NALBox ppsNALBox = grabPPSNALBox( aByteArray, ppsPosition );

            PictureParameterSet pps = PictureParameterSet.read( ppsNALBox.getByteBuffer( 1 ) );
            
            latestPPSUnit = pps;
            
            if( storePPS )
            {
                ppsList.add( pps );
            }
            
            isSuccessfull = true;
        }
        
        return isSuccessfull;
    }
    
    private final NALBox grabPPSNALBox( byte[] aByteArray, int aPPSPosition )
    {
        byte[] ppsArray = new byte[aByteArray.length - aPPSPosition];
        
        for( i = 0; i < aByteArray.length - aPPSPosition; i++ )
        {
            ppsArray[i] = aByteArray[i + aPPSPosition];
        }
        
        return new NALBox( ForbiddenBlockRemover.checkForForbiddenMark( ppsArray ), aByteArray );
    }
    
    public final boolean readMetaData( byte[] aByteArray )
    {   
        // The && short-circuits, so the PPS is parsed first and readSPS runs only if readPPS
        // succeeded. A missing PPS leaves the SPS unread and returns false.
        return readPPS( aByteArray ) && readSPS( aByteArray );
    }
    
    public final List<NALBox> parsePacketToNALS( IVideoPacket aPacket )
    {
        byte[] byteArray = aPacket.copyPayload();
        List<NALBox> nalList = new ArrayList<>();
        
        ByteBuffer buffer = ByteBuffer.wrap( byteArray );
        
        // Each pass reads one length prefix and that many bytes. A payload made of a prefix of 5
        // and five bytes yields one box, and then hasRemaining ends the loop.
        while( buffer.hasRemaining() )
        {
            int nalLength = ByteBufferUtilities.readUnsignedInt32( buffer );
            
            // Any prefix larger than the remaining bytes sends the whole payload to the else
            // branch.
            if( nalLength <= buffer.remaining() )
            {
                byte[] nalByteArray = new byte[nalLength];

                for( i = 0; i < nalLength; i++ )
                {
                    nalByteArray[i] = buffer.get();
                }

                // Boxes from this branch hold only the unescaped bytes.
                NALBox nal = new NALBox( ForbiddenBlockRemover.checkForForbiddenMark( nalByteArray ) );
                
                // Choosing by unit type updates the same state as readSPS and readPPS, without
                // their byte scan.
                if( nal.getNALUnitType() == NALUnitType.SPS )
                {
                    SeqParameterSet sps = SeqParameterSet.read( nal.getByteBuffer( 1 ) );
                    
                    lastestSPSUnit = sps;
                    
                    if( storeSPS )
                    {
                        spsList.add( sps );
                    }
                }
                else if( nal.getNALUnitType() == NALUnitType.PPS )
                {
                    PictureParameterSet pps = PictureParameterSet.read( nal.getByteBuffer( 1 ) );
            
                    latestPPSUnit = pps;

                    if( storePPS )
                    {
                        ppsList.add( pps );
                    }
                }
                

                nalList.add( nal );
            }
            else
            {
                // The whole payload, including units added in earlier passes, becomes one more
                // box. byteArray then points to the unescaped array, so both scans below search
                // unescaped bytes.
                byte[] cleanByte = ForbiddenBlockRemover.checkForForbiddenMark( byteArray );
                NALBox nal = new NALBox( cleanByte, byteArray );
                nalList.add( nal );
                byteArray = cleanByte;
                
                int spsPosition = -1;


                // Same first-match 0x67 scan as readSPS, run over the whole payload rather than
                // one unit.
                for( i = 0; i < byteArray.length; i++ )
                {
                    if( byteArray[i] == 0x67 )
                    {
                        spsPosition = i;
                        break;
                    }
                }

                if( spsPosition > 0 )
                {
                    NALBox spsNALBox = grabSPSNALBox( byteArray, spsPosition );

                    SeqParameterSet sps = SeqParameterSet.read( spsNALBox.getByteBuffer( 1 ) );

                    lastestSPSUnit = sps;

                    if( storeSPS )
                    {
                        spsList.add( sps );
                    }
                }
                
                int ppsPosition = -1;


                // Same last-match 0x68 scan as readPPS.
                for( i = 0; i < byteArray.length; i++ )
                {
                    if( byteArray[i] == 0x68 )
                    {
                        ppsPosition = i;
                    }
                }

                if( ppsPosition > 0 )
                {
                    NALBox ppsNALBox = grabPPSNALBox( byteArray, ppsPosition );

                    PictureParameterSet pps = PictureParameterSet.read( ppsNALBox.getByteBuffer( 1 ) );
            
                    latestPPSUnit = pps;

                    if( storePPS )
                    {
                        ppsList.add( pps );
                    }
                }
                // The break stops the loop, so no length prefix is read after the fallback.
                break;
            }
        }
        
        return nalList;
    }
    
    public final byte[] parseNALStoByteArray( IVideoPacket aPacket, List<NALBox> aNALList )
    {
        // A packet with ID 0 returns its payload directly, ignoring aNALList.
        if( aPacket.getID() != 0 )
        {
            // The buffer is shared across calls, so it is reset before this packet's units are
            // written.
            infiniteByteArray.reset();

            byte[] packedNAL;

            for( int j = 0; j < aNALList.size(); j++ )
            {
                // Each unit is re-escaped and then prefixed with its escaped length. For example,
                // the unit 00 00 01 is written as 00 00 03 01 with a prefix value of 4. A unit
                // under two bytes makes checkForForbiddenZeros throw.
                packedNAL = ForbiddenBlockRemover.checkForForbiddenZeros( aNALList.get( j ).getByteArray() );
                
                infiniteByteArray.put( ByteUtilities.writeUnsingedInt32( packedNAL.length ) );
                infiniteByteArray.put( packedNAL );
            }

            return infiniteByteArray.getByteArray();
        }
        else
        {
            return aPacket.getPayload();
        }
    }
    
    public final SeqParameterSet getLatestSeqParamterSet()
    {
       return lastestSPSUnit;
    }
    
    public final PictureParameterSet getLatestPictureParameterSet()
    {
        return latestPPSUnit;
    }
    
    /**
     * The generic slice header and NAL unit are only stored here and handed back by their getters;
     * no other method reads them.
     */
    public final void setGenericPSliceHeader( SliceHeader aPSliceHeader )
    {
        genericPSliceHeader = aPSliceHeader;
    }
    
    public final void setGenericNALUnit( NALUnit aNALUnit )
    {
        genericNALUnit = aNALUnit;
    }
    
    public final NALUnit getGenericNALUnit()
    {
        return genericNALUnit;
    }
    
    public final SliceHeader getGenericPSliceHeader()
    {
        return genericPSliceHeader;
    }
}
