/*
 * Derives the displayed picture size from an H.264 sequence parameter set and maps a handful of
 * exact resolutions to fixed byte templates. findResolution works from macroblock counts, frame or
 * field coding, and cropping offsets scaled by the chroma subsampling factors.
 * getTempleSliceByResolution is a plain lookup that does not use the parameter set.
 */
package com.nordara.storm.encoder;

import com.nordara.utilities.bytes.ByteUtilities;
import com.nordara.utilities.bytes.InfiniteByteArray;

import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Rect;

public class ResolutionFinder {

  /**
   * Template byte arrays selected by exact width and height in getTempleSliceByResolution; they
   * are returned without copying, so callers must not modify them.
   */
  private static final byte [] pSlice1920x1080 = ByteUtilities.hexStringToByteArray("FEDAA658000000000000000000000000000000000000000000000000000000000000000000000000000036A00003000003000003000003000003000036A0");

  private static final byte [] pSlice1280x720 = ByteUtilities.hexStringToByteArray("FEDAA658000000000000000000000000000000000065C000030000030065C0");

  private static final byte [] pSlice1024x576 = ByteUtilities.hexStringToByteArray("FEDAA658000000000000000000000065C100030065C1");

  private static final byte [] pSlice960x576 = ByteUtilities.hexStringToByteArray("FEDAA658000000000000000000000FB900000FB9");

  private static final byte [] pSlice960x540 = ByteUtilities.hexStringToByteArray("FEDAA658000000000000000000015F0300015F");

  private static final byte [] pSlice960x544 = ByteUtilities.hexStringToByteArray("FEDAA658000000000000000000015F0300015F");


  private static final byte [] pSlice640x480 = ByteUtilities.hexStringToByteArray("FEDAA658000000000000BC80BC80");

  private static final byte [] pSlice640x368 = ByteUtilities.hexStringToByteArray("FEDAA6580000000003C203C2");

  private static final byte [] pSlice640x360 = ByteUtilities.hexStringToByteArray("FEDAA6580000000003C203C2");

  private static final byte [] pSlice480x272 = ByteUtilities.hexStringToByteArray("fedaa658000003022727");


  /**
   * Chroma format chooses the crop multipliers, 2 by 2 for 4:2:0 and 2 by 1 for 4:2:2; monochrome
   * with the separate colour plane flag set falls through and leaves them at 0.
   */
  public static Rect findResolution(SeqParameterSet seqParameterSet) {
    int subWidth = 0, subHeight = 0;

    // For monochrome and for 4:4:4 with separate colour planes, the multipliers are 1. For any
    // unmatched case, the multipliers stay 0, so crop offsets do not change the size.
    if (seqParameterSet.getChromaFormatIdc() == ColorSpace.MONO && !seqParameterSet.separateColourPlaneFlag) {
      subWidth = subHeight = 1;
    } else if (seqParameterSet.getChromaFormatIdc() == ColorSpace.YUV420 && !seqParameterSet.separateColourPlaneFlag) {
      subWidth = subHeight = 2;
    } else if (seqParameterSet.getChromaFormatIdc() == ColorSpace.YUV422 && !seqParameterSet.separateColourPlaneFlag) {
      subWidth = 2;
      subHeight = 1;
    } else if (seqParameterSet.getChromaFormatIdc() == ColorSpace.YUV444) {
      if (!seqParameterSet.separateColourPlaneFlag) {
        subWidth = subHeight = 1;
      } else if (seqParameterSet.separateColourPlaneFlag) {
        subWidth = subHeight = 1;
      }
    }

    int picWidthInMbs = seqParameterSet.picWidthInMbsMinus1 + 1;
    int picHeightInMapUnits = seqParameterSet.picHeightInMapUnitsMinus1 + 1;
    // Field-coded streams, where frameMbsOnlyFlag is false, count map units per field, so the
    // frame height in macroblocks is doubled and vertical crop units double too.
    int frameHeightInMbs = (2 - (seqParameterSet.frameMbsOnlyFlag ? 1 : 0)) * picHeightInMapUnits;

    int cropLeft = 0, cropRight = 0, cropTop = 0, cropBottom = 0;
    if (seqParameterSet.frameCroppingFlag) {
      cropLeft = seqParameterSet.frameCropLeftOffset;
      cropRight = seqParameterSet.frameCropRightOffset;
      cropTop    = seqParameterSet.frameCropTopOffset;
      cropBottom = seqParameterSet.frameCropBottomOffset;
    }
    int width = picWidthInMbs * 16 - subWidth * (cropLeft + cropRight);
    // A 4:2:0 stream with 120 by 68 macroblocks and bottom crop 4 gives 120*16 = 1920 wide and
    // 68*16 - 2*1*4 = 1080 high.
    int height = frameHeightInMbs * 16 - subHeight * (2 - (seqParameterSet.frameMbsOnlyFlag ? 1 : 0)) * (cropTop + cropBottom);

    return new Rect(0, 0, width, height);
  }

  /**
   * Only exact matches among the ten listed sizes return a template; any other pair prints the
   * size to standard output and returns null, so callers must handle null.
   */
  public static byte[] getTempleSliceByResolution(int width, int height){

    InfiniteByteArray tempByteArray = new InfiniteByteArray(1000);

    byte[] nalDummy = null;

    if(width == 1920 && height ==1080){
      nalDummy = pSlice1920x1080;
    }
    if(width == 1280 && height ==720){
        nalDummy = pSlice1280x720;
    }
    if(width == 1024 && height ==576){
      nalDummy = pSlice1024x576;
    }
    if(width == 960 && height ==576){
      nalDummy = pSlice960x576;
    }
    if(width == 960 && height ==540){
      nalDummy = pSlice960x540;
    }
    if(width == 960 && height ==544){
      nalDummy = pSlice960x544;
    }
    if(width == 640 && height ==480){
      nalDummy = pSlice640x480;
    }
    if(width == 640 && height ==368){
      nalDummy = pSlice640x368;
    }
    if(width == 640 && height ==360){
      nalDummy = pSlice640x360;
    }
    if(width == 480 && height ==272){
      nalDummy = pSlice480x272;
    }

    if(nalDummy == null){
      System.out.println("unknown: " + width + " / " +height );
    }
    return nalDummy;
  }


}
