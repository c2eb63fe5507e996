/*
 * Assembles an ffmpeg command string that reads one RTMP stream, resamples video to 30 fps, copies
 * audio, re-encodes video with libx264 and writes FLV to a second RTMP address.
 */
package com.nordara.storm.encoder;

public class Main {

public static void main(String[] args) throws InterruptedException {

  String cmd = "ffmpeg  -i \"";
	cmd += "rtmp://cdn-t01.stream.example/webrtc/test_aac live=1\"";
	cmd += " -filter:v fps=fps=30" + " -acodec copy -vcodec libx264 -preset superfast -tune zerolatency -f flv \"";
	cmd += "rtmp://cdn-t01.stream.example/webrtc/test_aac2";
	cmd += " live=1\" -max_muxing_queue_size 9999";



}



}
