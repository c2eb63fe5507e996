package com.nordara.storm.encoder.container;

import com.nordara.storm.streaming.containers.types.AVCPacketType;
import com.nordara.media.muxer.codecs.video.VideoCodecType;
import com.nordara.media.muxer.codecs.video.VideoFrameType;
import com.nordara.media.muxer.containers.IVideoPacket;
import com.nordara.media.muxer.containers.flv.iso.FLVVideo;
import com.nordara.storm.encoder.FrameController;
import com.nordara.storm.encoder.ResolutionFinder;
import com.nordara.storm.encoder.parser.NALParser;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.jcodec.codecs.common.biari.MDecoder;
import org.jcodec.codecs.h264.decode.CAVLCReader;
import org.jcodec.codecs.h264.decode.SliceHeaderReader;
import org.jcodec.codecs.h264.decode.aso.MapManager;
import org.jcodec.codecs.h264.io.CABAC;
import org.jcodec.codecs.h264.io.model.NALUnit;
import org.jcodec.codecs.h264.io.model.NALUnitType;
import org.jcodec.codecs.h264.io.model.PictureParameterSet;
import org.jcodec.codecs.h264.io.model.PredictionWeightTable;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.codecs.h264.io.model.SliceHeader;
import org.jcodec.codecs.h264.io.model.SliceType;
import org.jcodec.codecs.h264.io.write.SliceHeaderWriter;
import org.jcodec.common.io.BitReader;
import org.jcodec.common.io.BitWriter;

/**
 * It is basically a holder of all necessary data that can be generated from a single video packet
 */
public class VideoMegaPacket {

    private IVideoPacket        videoPacket;
    private final NALParser     parser;
    /**
     * One NALBox per NAL unit; slice headers are rewritten in these buffers and compileNALs writes
     * them back into the payload.
     */
    private List<NALBox>        decompiledNALList;

    private final boolean           isDummy;
    /**
     * Stays 0 until readHeader parses a non-IDR slice.
     */
    private int                     frameNumber;

    private SliceType sliceType;
    private SliceHeader sliceHeader;

    public VideoMegaPacket(IVideoPacket videoPacket, NALParser parser) {
        this(videoPacket, parser, Boolean.valueOf(false));
    }
    public VideoMegaPacket(IVideoPacket videoPacket, NALParser parser, Boolean isDummy) {
        this.videoPacket = videoPacket;
        this.parser = parser;
        // The Boolean is unboxed here, so passing null throws a NullPointerException.
        this.isDummy = isDummy;

        decompileNALs();
    }

    /**
     * Leaves videoPacket and the NAL list null; makeDummyFrame creates both, so this form suits
     * only dummy packets.
     */
    public VideoMegaPacket(NALParser parser, Boolean isDummy) {
        this.parser = parser;
        this.isDummy = isDummy;
    }

    public void decompileNALs() {
        this.decompiledNALList = parser.parsePacketToNALS(videoPacket);
    }

    public void compileNALs() {
        // Must run after any in-place edits to the NAL buffers, or the payload keeps the old
        // bytes.
        byte[] nalsByteArray = parser.parseNALStoByteArray(videoPacket, decompiledNALList);
        videoPacket.setPayload(nalsByteArray);
    }

    public void readHeader() {

        // The most recent parameter sets the parser has seen are assumed to apply to this packet's
        // slices.
        PictureParameterSet activePPS = parser.getLatestPictureParameterSet();
        SeqParameterSet activeSPS = parser.getLatestSeqParamterSet();

        if (activeSPS != null && activeSPS.vuiParams != null) {
            System.out.println("timescale: " + parser.getLatestSeqParamterSet().vuiParams.timeScale);
            System.out.println("numUnitsInTick: " + parser.getLatestSeqParamterSet().vuiParams.numUnitsInTick);
            System.out.println("fixedFrameRateFlag: " + parser.getLatestSeqParamterSet().vuiParams.fixedFrameRateFlag);
        }

        if (activePPS == null || activeSPS == null) {
            System.out.println("... pierdole, nie robie");
        } else {

            for (int i = 0; i < decompiledNALList.size(); i++) {
                ByteBuffer inBuffer = decompiledNALList.get(i).getByteBuffer(0);

                // Reading the NAL header byte moves the buffer position past it, so the slice
                // header reader below starts at the right bit.
                NALUnit nalUnit = NALUnit.read(inBuffer);

                if (nalUnit.type == NALUnitType.NON_IDR_SLICE) {
                    try {

                        BitReader reader = BitReader.createBitReader(inBuffer);
                        // Part 1 reads the leading fields up to the PPS id; part 2 needs the SPS
                        // and PPS to know which fields follow and how wide frame_num is.
                        SliceHeader sh = SliceHeaderReader.readPart1(reader);
                        sh.pps = activePPS;
                        sh.sps = activeSPS;
                        SliceHeaderReader.readPart2(sh, nalUnit, sh.sps, sh.pps, reader);

                        // If the packet holds several non-IDR slices, the values from the last one
                        // are kept.
                        frameNumber = sh.frameNum;
                        sliceHeader = sh;
                        sliceType = sh.sliceType;

                        if (sh.sliceType == SliceType.P) {

                            // The parser keeps this NAL unit and header as the template
                            // makeDummyFrame later copies.
                            this.parser.setGenericNALUnit(nalUnit);
                            this.parser.setGenericPSliceHeader(sh);
                            // The header parse moved the buffer position, so it is rewound to the
                            // start of the NAL.
                            inBuffer.position(0);

                        } else
                        if (sh.sliceType == SliceType.B) {

                        }

                    } catch (Exception e) {
                        // A slice that fails to parse is only reported; the loop goes on with the
                        // next NAL.
                        e.printStackTrace();
                    }
                }

            }
        }
    }


    public void rebuildHeader(FrameController frameController) {

        if (!isDummy) {
            rebuildNativeHeader(frameController);
        } else {
            makeDummyFrame(frameController);
        }
    }


    /**
     * Builds a dummy P frame from the template slice for the current resolution,
     * then reads its macroblock skip flags back and prints them.
     *
     * Prerequisits: a previously seen P slice header and active SPS and PPS.
     * @param frameController
     */
    public void makeDummyFrame(FrameController frameController) {
        PictureParameterSet activePPS   = parser.getLatestPictureParameterSet();
        SeqParameterSet activeSPS       = parser.getLatestSeqParamterSet();
        // The NAL header, the slice header and the template slice data together must fit in these
        // 3072 bytes, or put throws a BufferOverflowException.
        ByteBuffer outBuffer = ByteBuffer.allocate(3072);
        // The NAL header byte of the stored P slice comes first, then the slice header bits
        parser.getGenericNALUnit().write(outBuffer);
        BitWriter writer = new BitWriter(outBuffer);

        // The parser's stored header object is modified directly, so these values persist into the
        // next dummy frame built from it.
        sliceHeader = parser.getGenericPSliceHeader();

        // The controller supplies the number; -1 is passed where the native path passes the
        // slice's original frame_num.
        sliceHeader.frameNum                                = frameController.getNextFrameNumber(-1);
        // These fields are set explicitly so the written header does not depend on values carried
        // over from the template slice.
        sliceHeader.cabacInitIdc                            = 1;
        sliceHeader.sliceQpDelta                            = 0;
        sliceHeader.predWeightTable                         = new PredictionWeightTable();
        sliceHeader.predWeightTable.chromaLog2WeightDenom   = 0;
        sliceHeader.predWeightTable.lumaLog2WeightDenom     = 0;
        sliceHeader.predWeightTable.lumaWeight              = new int[2][1];
        sliceHeader.predWeightTable.lumaWeight[0][0]        = 1;
        sliceHeader.predWeightTable.lumaWeight[1][0]        = 1;
        sliceHeader.predWeightTable.chromaWeight            = new int[1][3][1];
        sliceHeader.predWeightTable.chromaWeight[0][0][0]   = 1;
        sliceHeader.predWeightTable.chromaWeight[0][1][0]   = 1;
        sliceHeader.predWeightTable.chromaWeight[0][2][0]   = 1;
        sliceHeader.sliceAlphaC0OffsetDiv2                  = 1;
        sliceHeader.sliceBetaOffsetDiv2                     = 1;
        // false marks the slice as non-IDR, and nal_ref_idc comes from the stored template NAL so
        // the header matches the NAL byte already written.
        SliceHeaderWriter.write(sliceHeader, false, parser.getGenericNALUnit().nal_ref_idc, writer);

        // Bit offset inside the current byte; if the header ends 3 bits into a byte, 5 one-bits
        // are added to reach the boundary.
        int correctionPos = writer.curBit();
        int bitsToFill = 0;
        if (correctionPos != 0) {
            bitsToFill = 8 - correctionPos;
        }

        for (int i = 0; i < bitsToFill; i++) {
            // Padding uses 1 bits, as CABAC slice data must begin after alignment bits equal to 1,
            // so the template bytes start byte-aligned.
            writer.write1Bit(1);
        }
        // Flushing moves the pending header bits into outBuffer, so the template data appended
        // next follows them.
        writer.flush();

        // Coded size in pixels, used as the template key. For example, 80 by 45 macroblocks give
        // 1280 by 720. Map units are field rows when frame_mbs_only_flag is 0, so the height is
        // then doubled.
        int videoWidth      = (activeSPS.picWidthInMbsMinus1 + 1) * 16;
        int videoHeight     = (activeSPS.picHeightInMapUnitsMinus1 + 1) * 16 * (activeSPS.frameMbsOnlyFlag ? 1 : 2);

        // The pre-built slice data for this coded size is appended directly after the padded
        // header.
        ByteBuffer resolutionBytes = ByteBuffer.wrap(ResolutionFinder.getTempleSliceByResolution(videoWidth, videoHeight));
        outBuffer.put(resolutionBytes);

        // Only the bytes written so far are copied: the NAL byte, the header and the template
        // data.
        int finalPosition = outBuffer.position();
        byte[] finalArray = new byte[finalPosition];

        for (int i = 0; i < finalArray.length; i++) {
            finalArray[i] = outBuffer.get(i);
        }

        // The dummy packet carries exactly one NAL, the slice just built.
        decompiledNALList = new ArrayList<>();
        NALBox nalBox = new NALBox(finalArray);
        decompiledNALList.add(nalBox);

        videoPacket = new FLVVideo(VideoFrameType.INTERFRAME, VideoCodecType.H264, AVCPacketType.NALU, 0, 0);

        // Writes the single built NAL into the new packet's payload.
        compileNALs();

        ByteBuffer testBuffer = ByteBuffer.wrap(finalArray);
        // Position 1 skips the NAL header byte so the header can be parsed back from the built
        // bytes.
        testBuffer.position(1);

        BitReader reader = BitReader.createBitReader(testBuffer);
        SliceHeader sh2 = SliceHeaderReader.readPart1(reader);
        sh2.pps = activePPS;
        sh2.sps = activeSPS;
        SliceHeaderReader.readPart2(sh2, parser.getGenericNALUnit(), sh2.sps, sh2.pps, reader);

        MDecoder mDecoder = null;
        int mbWidth  = sh2.sps.picWidthInMbsMinus1 + 1;
        int mbHeight = sh2.sps.picHeightInMapUnitsMinus1 + 1;

        System.out.println(" ");
        MapManager mm = new MapManager(sh2.sps, sh2.pps);
        mm.getMapper(sh2);

        // Returns the buffer position to just after the bits the header reader consumed, which is
        // where the slice data begins for the decoder below.
        reader.terminate();

        // Context model storage that initModels fills and MDecoder reads.
        int cm[][] = new int[2][1024];

        CABAC cabac = new CABAC(mbWidth);
        // QP is 26 plus pic_init_qp_minus26 plus slice_qp_delta; for example -3 and 0 give 23.
        int qp = sh2.pps.picInitQpMinus26 + 26 + sh2.sliceQpDelta;

        cabac.initModels(cm, sh2.sliceType, sh2.cabacInitIdc, qp);

        mDecoder = new MDecoder(testBuffer, cm);

        for (int l = 0; l < mbHeight; l++) {
            for (int h = 0; h < mbWidth; h++) {
                // Left and upper neighbour availability select the skip-flag context: left exists
                // from the second column on, above from the second row on.
                boolean mbSkipFlainc = ((h != 0) && (h % mbWidth != 0));
                boolean mbSkipFlagup = (l > 0);

                boolean mbSkipFlag = cabac.readMBSkipFlag(mDecoder, SliceType.P, mbSkipFlainc, mbSkipFlagup, h);

                boolean end = false;
                // With CABAC, end of slice is the terminating bin after each macroblock; with
                // CAVLC, it is whether more RBSP data remains.
                if (sh2.pps.entropyCodingModeFlag) {
                    if (mDecoder.decodeFinalBin() == 1) {
                        end = true;
                    }
                } else {
                    if (!CAVLCReader.moreRBSPData(reader)) {
                        end = true;
                    }
                }

                System.out.println("w: " + h + " | h: " + l + " :: " + mbSkipFlag + " | end: " + end);
            }
        }
    }



    public void rebuildNativeHeader(FrameController frameController) {

        PictureParameterSet activePPS = parser.getLatestPictureParameterSet();
        SeqParameterSet activeSPS = parser.getLatestSeqParamterSet();

        if (activePPS == null || activeSPS == null) {
            System.out.println("... pierdole, nie robie");
        }

        for (int i = 0; i < decompiledNALList.size(); i++) {
            ByteBuffer inBuffer = decompiledNALList.get(i).getByteBuffer(0);

            NALUnit nalUnit = NALUnit.read(inBuffer);

            if (nalUnit.type == NALUnitType.NON_IDR_SLICE) {
                try {

                    BitReader reader = BitReader.createBitReader(inBuffer);
                    SliceHeader sh = SliceHeaderReader.readPart1(reader);
                    sh.pps = activePPS;
                    sh.sps = activeSPS;
                    SliceHeaderReader.readPart2(sh, nalUnit, sh.sps, sh.pps, reader);

                    ByteBuffer outBuffer = ByteBuffer.allocate(3072);
                    BitWriter writer = new BitWriter(outBuffer);

                    int oldFrameNumber = sh.frameNum;
                    // The controller supplies the output frame_num, replacing the slice's own.
                    sh.frameNum = frameController.getNextFrameNumber(sh.frameNum);
                    SliceHeaderWriter.write(sh, false, nalUnit.nal_ref_idc, writer);
                    // frame_num has a fixed width, so the header keeps its length in bits
                    int headerBits = writer.position();
                    writer.flush();

                    // Whole header bytes to copy; a 29-bit header gives 3, and its 4th byte holds
                    // 5 header bits followed by 3 bits of slice data.
                    int correctionPos = headerBits / 8;
                    byte[] modifedArray = outBuffer.array();

                    System.out.println(" ID: " +                        videoPacket.getID() +
                            " | sliceType: " +                          sh.sliceType +
                            " | frameNum: " +                           sh.frameNum +
                            " | compositionTime: " +                    this.getFLVVideo().getCompositionTime() +
                            " | absoluteTime " +                        this.getFLVVideo().getAbsoluteTimeStamp() +
                            " | sum: " +                                (this.getFLVVideo().getAbsoluteTimeStamp() + this.getFLVVideo().getCompositionTime()) +
                            " | dummy: " + isDummy);

                    // copy the rewritten bytes back, past the NAL header byte; the last byte of
                    // the header keeps the slice data bits that follow the header in it
                    for (int k = 0; k < correctionPos; k++) {
                        // The offset of 1 skips the NAL header byte; absolute puts leave the
                        // buffer position unchanged.
                        inBuffer.put(k + 1, modifedArray[k]);
                    }
                    // Selects the header's leading bits in the final byte: 29 % 8 = 5 gives 0xF8;
                    // when the header ends on a byte boundary the mask is 0 and the next byte is
                    // left unchanged.
                    int headerMask = (0xFF00 >> (headerBits % 8)) & 0xFF;
                    inBuffer.put(correctionPos + 1, (byte) ((modifedArray[correctionPos] & headerMask) | (inBuffer.get(correctionPos + 1) & ~headerMask)));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (nalUnit.type == NALUnitType.IDR_SLICE && activeSPS != null) {
                // frame_num wraps at 2 to the power log2_max_frame_num_minus4 + 4, so a value of 0
                // gives 16; an IDR slice restarts numbering with that limit.
                int maxFrameCount = (1 << (parser.getLatestSeqParamterSet().log2MaxFrameNumMinus4 + 4));
                frameController.restart(maxFrameCount);
            }
        }
    }

    public FLVVideo getFLVVideo() {
        // Throws a ClassCastException if the packet is not an FLVVideo.
        return ((FLVVideo) videoPacket);
    }

    private void printNALSummary() {
        int nonIDRSlices    = 0;
        int idrSlices       = 0;
        int fillerDatas     = 0;
        int accUnitdelims   = 0;
        int spss            = 0;
        int ppss            = 0;
        int others          = 0;
        // Each NAL is counted under exactly one type, and any type not listed falls into others.
        for (int i = 0; i < decompiledNALList.size(); i++) {
            NALUnit nalUnit = NALUnit.read(decompiledNALList.get(i).getByteBuffer(0));
            if (nalUnit.type == NALUnitType.NON_IDR_SLICE) {
                nonIDRSlices++;
            } else if (nalUnit.type == NALUnitType.IDR_SLICE) {
                idrSlices++;
            } else if (nalUnit.type == NALUnitType.FILLER_DATA) {
                fillerDatas++;
            } else if (nalUnit.type == NALUnitType.ACC_UNIT_DELIM) {
                accUnitdelims++;
            } else if (nalUnit.type == NALUnitType.SPS) {
                spss++;
            } else if (nalUnit.type == NALUnitType.PPS) {
                ppss++;
            } else {
                others++;
            }
        }

        System.out.println("Result: nonIDRSlices: " + nonIDRSlices + " | idrSlices: " + idrSlices + " | fillerDatas: " + fillerDatas + " | accUnitdelims: " + accUnitdelims + " | spss: " + spss + " | ppss: " + ppss + " | others: " + others);
    }

    private void printNALHeader(SliceHeader sh) {
        System.out.println("==========================================");
        System.out.println("sh.firstMbInSlice: " + sh.firstMbInSlice);
        System.out.println("sh.sliceType: " + sh.sliceType);
        System.out.println("sh.picParameterSetId: " + sh.picParameterSetId);
        System.out.println("sh.frameNum: " + sh.frameNum);
        System.out.println("sh.cabat_init_idc: " + sh.cabacInitIdc);
        System.out.println("==========================================");
    }

    public int getFrameNumber() {
        return frameNumber;
    }

    /**
     * Null until readHeader parses a non-IDR slice.
     */
    public SliceType getSliceType() { return sliceType; }
}
