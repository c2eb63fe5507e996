package com.nordara.storm.encoder;

/**
 * Note:
 *
 * This VUI reader skips HRDParameters function, thus is only required for
 * headers that do not hold NALHRDParamterSet, or
 * VCLHRDParameterSet
 *
 * Usage:
 *
 * new VUIReader(data, pos);
 */
public class VUIReader extends ExpGolombReader {

    /**
     * Each field holds the raw coded value. A field behind a flag that was 0 is never read and
     * stays 0.
     */
    private int aspectRatioInfoPresentFlag ;
    private int aspectRatioIDC;
    private int sarWidth;
    private int sarHeight;
    private int overscanInfoPresentFlag;
    private int overscanAppropriateFlag;
    private int videoSignalTypePresentFlag;
    private int videoFormat;
    private int videoFullRangeFlag;
    private int colourDescriptionPresentFlag;
    private int colourPrimaries;
    private int transferCharacteristics;
    private int matrixCoefficients;
    private int chromaLocInfoPresentFlag;
    private int chromaSampleLocTypeTopField;
    private int chromaSampleLocTypeBottomField;
    private int timingInfoPresentFlag;
    private int numUnitsInTick;
    private int timeScale;
    private int fixedFrameRateFlag;
    private int nalHRDParametersPresentFlag;
    private int vclHRDParametersPresentFlag;
    private int picStructPresentFlag;

    /**
     * Parsing runs in the constructor, so every field is filled once the object exists. Reading
     * starts at position in data.
     */
    public VUIReader(byte[] data, int position) {
        this.data           = data;
        this.pos            = position;
        parse();

        trace("position: " + pos);
    }

    /**
     * Reads fields in exactly the order of the vui_parameters syntax below. Each read advances the
     * position, so reordering or dropping a conditional read shifts every later field. Parsing
     * ends after pic_struct_present_flag, and the bitstream_restriction fields are not read.
     */
    public void parse() {

        this.aspectRatioInfoPresentFlag          = getU(1);
        if (aspectRatioInfoPresentFlag == 1) {
            aspectRatioIDC                       = getU(8);
            // 255 is Extended_SAR in the syntax below. Only then do an explicit 16-bit width and
            // height follow.
            if (this.aspectRatioIDC == 255) {
                sarWidth                         = getU(16);
                sarHeight                        = getU(16);
            }
        }

        this.overscanInfoPresentFlag             = getU(1);
        if (this.overscanInfoPresentFlag == 1) {
            overscanAppropriateFlag              = getU(1);
        }

        this.videoSignalTypePresentFlag          = getU(1);
        if (videoSignalTypePresentFlag == 1) {
            this.videoFormat                     = getU(3);
            this.videoFullRangeFlag              = getU(1);
            this.colourDescriptionPresentFlag    = getU(1);
            if (colourDescriptionPresentFlag == 1) {
                this.colourPrimaries             = getU(8);
                this.transferCharacteristics     = getU(8);
                this.matrixCoefficients          = getU(8);
            }
        }

        this.chromaLocInfoPresentFlag            = getU(1);
        if (chromaLocInfoPresentFlag == 1) {
            // These are ue(v) Exp-Golomb codes, so their bit length depends on the value.
            chromaSampleLocTypeTopField          = getUEV();
            chromaSampleLocTypeBottomField       = getUEV();
        }

        this.timingInfoPresentFlag               = getU(1);
        if (timingInfoPresentFlag == 1) {
            this.numUnitsInTick                  = getU2(32);
            this.timeScale                       = getU2(32);
            this.fixedFrameRateFlag              = getU(1);
        }

        // The next two reads line up with the coded flags only while
        // nal_hrd_parameters_present_flag is 0. If either HRD flag is 1, hrd_parameters() and
        // low_delay_hrd_flag lie in between, and picStructPresentFlag receives a different bit.
        this.nalHRDParametersPresentFlag         = getU(1);
        //todo: nalHRDParametersPresentFlag
        this.vclHRDParametersPresentFlag         = getU(1);
        //todo: vclHRDParametersPresentFlag
        this.picStructPresentFlag                = getU(1);
    }

    /**
     * This method displays all VUI parameters, but only if it's not "empty".
     *
     * Shorting is done by checking if parameters/flags that describe the
     * existance of certain parameters exist
     */
    public void printParamters() {
        // Same as printParamters(false), so groups whose presence flag is 0 are hidden.
        printParamters(false);
    }

    /**
     * This method displays all VUI parameters, whether empty or not, depending
     * ...on the boolean parameter passed to it
     *
     * @param showAll
     */
    public void printParamters(boolean showAll) {
        trace("VUI Parameters: ----------------------------------------------------------");
        trace("| aspectRatioInfoPresentFlag: " + aspectRatioInfoPresentFlag);
        // With showAll, fields that were never read are printed with their default of 0.
        if (aspectRatioInfoPresentFlag == 1 || showAll)  {
        trace("     | aspectRatioIDC: " + aspectRatioIDC);
        // These are printed whenever the aspect block is shown, even when aspectRatioIDC is not
        // 255 and the values were not read.
        trace("         | sarWidth: " + sarWidth);
        trace("         | sarHeight: " + sarHeight);
        }
        trace("| overscanInfoPresentFlag: " + overscanInfoPresentFlag);
        if (overscanInfoPresentFlag == 1 || showAll)  {
        trace("     | overscanAppropriateFlag: " + overscanAppropriateFlag);
        }
        trace("| videoSignalTypePresentFlag: " + videoSignalTypePresentFlag);
        if (videoSignalTypePresentFlag == 1 || showAll)  {
        trace("     | videoFormat: " + videoFormat);
        trace("     | videoFullRangeFlag: " + videoFullRangeFlag);
        trace("     | colourDescriptionPresentFlag: " + colourDescriptionPresentFlag);
            // These are shown whenever the video signal block is, regardless of
            // colourDescriptionPresentFlag.
            trace("         | colourPrimaries: " + colourPrimaries);
            trace("         | transferCharacteristics: " + transferCharacteristics);
            trace("         | matrixCoefficents: " + matrixCoefficients);
        }
        trace("| chromaLocInfoPresentFlag: " + chromaLocInfoPresentFlag);
        if (chromaLocInfoPresentFlag == 1 || showAll)  {
        trace("     | chromaSampleLocTypeTopField: " + chromaSampleLocTypeTopField);
        trace("     | chromaSampleLocTypeBottomField: " + chromaSampleLocTypeBottomField);
        }
        trace("| timingInfoPresentFlag: " + timingInfoPresentFlag);
        if (timingInfoPresentFlag == 1 || showAll)  {
        trace("     | numUnitsInTick: " + numUnitsInTick);
        trace("     | timeScale: " + timeScale);
        trace("     | fixedFrameRateFlag: " + fixedFrameRateFlag);
        }
        trace("| nalHRDParametersPresentFlag: " + nalHRDParametersPresentFlag);
        trace("| vclHRDParametersPresentFlag: " + vclHRDParametersPresentFlag);
        trace("| picStructPresentFlag: " + picStructPresentFlag);
        trace("==========================================================================");
    }

    /**
     * Maps aspectRatioIDC 0 to 7 to the sample aspect ratio text of the standard table. The value
     * is 0 when the aspect block was absent, which gives "Unspecified". 255 (Extended_SAR) and
     * every other value give "Unknown", so sarWidth and sarHeight must be used for those.
     */
    public String getAspectRatio() {
        String aspectRatioString;
        switch(this.aspectRatioIDC) {
            case 0:
                aspectRatioString = "Unspecified";
                break;
            case 1:
                aspectRatioString = "1:1";
                break;
            case 2:
                aspectRatioString = "12:11";
                break;
            case 3:
                aspectRatioString = "10:11";
                break;
            case 4:
                aspectRatioString = "16:11";
                break;
            case 5:
                aspectRatioString = "40:33";
                break;
            case 6:
                aspectRatioString = "24:11";
                break;
            case 7:
                aspectRatioString = "20:11";
                break;
            default:
                aspectRatioString = "Unknown";
        }
        return aspectRatioString;
    }
}
/*
vui_parameters( ) {   C    Descriptor
aspect_ratio_info_present_flag          u(1)
if( aspect_ratio_info_present_flag ) {
aspect_ratio_idc                     u(8)
if( aspect_ratio_idc = = Extended_SAR ) {
sar_width                         u(16)
sar_height                        u(16)
}
}
overscan_info_present_flag              u(1)
if( overscan_info_present_flag )
overscan_appropriate_flag            u(1)
video_signal_type_present_flag          u(1)
if( video_signal_type_present_flag ) {
video_format                         u(3)
video_full_range_flag                u(1)
colour_description_present_flag      u(1)
if( colour_description_present_flag ) {
colour_primaries                  u(8)
transfer_characteristics          u(8)
matrix_coefficients               u(8)
}
}
chroma_loc_info_present_flag            u(1)
if( chroma_loc_info_present_flag ) {
chroma_sample_loc_type_top_field       ue(v)
chroma_sample_loc_type_bottom_field    ue(v)
}
timing_info_present_flag                u(1)
if( timing_info_present_flag ) {
num_units_in_tick                    u(32)
time_scale                           u(32)
fixed_frame_rate_flag                u(1)
}
nal_hrd_parameters_present_flag         u(1)
if( nal_hrd_parameters_present_flag )
hrd_parameters( )
vcl_hrd_parameters_present_flag         u(1)
if( vcl_hrd_parameters_present_flag )
hrd_parameters( )
if( nal_hrd_parameters_present_flag  | |  vcl_hrd_parameters_present_flag )
low_delay_hrd_flag                   u(1)
pic_struct_present_flag                 u(1)
bitstream_restriction_flag              u(1)
if( bitstream_restriction_flag ) {
motion_vectors_over_pic_boundaries_flag
u(1)
max_bytes_per_pic_denom              ue(v)
max_bits_per_mb_denom                ue(v)
log2_max_mv_length_horizontal        ue(v)
log2_max_mv_length_vertical          ue(v)
num_reorder_frames                   ue(v)
max_dec_frame_buffering              ue(v)
}
}
*/
