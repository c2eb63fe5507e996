/*
 * Parses an HRD block from data at a given offset on construction, keeping the CPB count and
 * scales; per-CPB values and the four 5-bit fields are read only to advance the position.
 */
package com.nordara.storm.encoder;

/**
 * Parses common HRD parameters found in VUI
 */
public class HRDReader extends ExpGolombReader {

private int cpbCNTMinus1;
private int bitRateScale;
private int cpbSizeScale;

public HRDReader( byte[] data, int position )
{
this.data = data;
this.pos = position;
parse();
}

public void parse()
{
cpbCNTMinus1 = getUEV();
bitRateScale = getU(4);
cpbSizeScale = getU(4);
for( int i = 0; i <= cpbCNTMinus1; i++ )
{
int bit_rate_value_minus1 = getUEV();
int cpb_size_value_minus1 = getUEV();
int cbr_flag = getU(1);
}
getU(5);
getU(5);
getU(5);
getU(5);
}
}
