/*
 * Splits an RTMP video payload of length-prefixed NAL units into a FrameBox tagged with a
 * per-parser sequence number.
 */
package com.nordara.storm.encoder;

import com.nordara.storm.encoder.container.FrameBox;
import com.nordara.storm.encoder.container.NALBox;
import com.nordara.utilities.bytes.ByteBufferUtilities;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class RTMPVideoParser {

  private int lastPacketID = 0;

  public void RTMPVideoParser() {

  }




  public FrameBox parseRTMPVideoPakcet(byte[] packet) {

    FrameBox frameBox = null;

    // A null payload, or one of 4 bytes or fewer, returns null and leaves the sequence number
    // unchanged; a bad length throws out of readNAL before the number advances.
    if (packet != null && packet.length > 4) {

      frameBox = new FrameBox( lastPacketID );

      ByteBuffer byteBuffer = ByteBuffer.wrap(packet);

      byteBuffer.position(0);

      // each NAL is prefixed with its 32 bit length
      while(byteBuffer.remaining() != 0 ){

        frameBox.addNALBox(new NALBox(readNAL(byteBuffer)) );

      }


      byteBuffer.clear();

      lastPacketID++;

    }

    return frameBox;

  }

  private byte[] readNAL(ByteBuffer packet) {

    int nalLenght = ByteBufferUtilities.readUnsignedInt32(packet);

    // A length past the remaining bytes is rejected before any copy, so a 6-byte payload
    // announcing 3 bytes throws instead of reading beyond its end.
    if (nalLenght < 0 || nalLenght > packet.remaining()) {
      throw new BufferUnderflowException();
    }

    ByteBuffer nalByteArray = ByteBuffer.allocate(nalLenght);

    for(int i=0; i<nalLenght; i++ ){

      nalByteArray.put(packet.get());

    }

    nalByteArray.position(0);

    return nalByteArray.array();
  }

}
