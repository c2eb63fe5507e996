package com.nordara.storm.server.sockets.buffer;

import com.nordara.media.muxer.codecs.audio.AudioPacketType;
import com.nordara.media.muxer.codecs.video.AVCPacketType;
import com.nordara.media.muxer.codecs.video.VideoFrameType;
import com.nordara.media.muxer.containers.flv.iso.AbstractFLVPacket;
import com.nordara.media.muxer.containers.flv.iso.FLVAudio;
import com.nordara.media.muxer.containers.flv.iso.FLVVideo;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Cached structure of client MP4 streaming
 * 
 *
 */
public class FLVPacketsCache extends CopyOnWriteArrayList<AbstractFLVPacket> {

	private static final long serialVersionUID = 1L;

	private FLVVideo videoSequenceHeader;
	private FLVVideo lastKeyFrame;
	private FLVVideo currentKeyFrame;
	private FLVAudio audioSequenceHeader;
	
	/**
	 * Cached structure of client MP4 streaming
	 */
	public FLVPacketsCache(){}

	@Override
	public boolean add(AbstractFLVPacket packet){
		
		//If packet is video
		if (packet.getPacketType() == 1){
			
			FLVVideo videoPacket = (FLVVideo) packet;
			
			//If packet is video sequence header
			if (videoPacket.getAVCPacketType() == AVCPacketType.SEQUENCE_HEADER){
				videoSequenceHeader = videoPacket;
				return true;
			}
			
			//If packet is key frame
			if (videoPacket.getFrameType() == VideoFrameType.KEYFRAME){
				// A key frame empties the list, so after the first one the list starts at a key
				// frame.
				clear();
			}
				
			
			// Runs for every non-header video packet, not only key frames. currentKeyFrame is
			// therefore the newest video packet, and lastKeyFrame the one before it.
			if (currentKeyFrame != null)
				lastKeyFrame = currentKeyFrame;
			
			currentKeyFrame = videoPacket;
				
		//If packet is audio
		} else if (packet.getPacketType() == 2){
			
			FLVAudio audioPacket = (FLVAudio) packet;
			
			//If packet is audio sequence header
			if (audioSequenceHeader == null && audioPacket.getSoundPacketType() == AudioPacketType.SEQUENCE_HEADER){
				audioSequenceHeader = audioPacket;
				return true;
			}
		}
		
		return super.add(packet);	
	}
	
	/**
	 * Return last video key frame
	 * @return
	 */
	public FLVVideo getLastKeyFrame(){
		return lastKeyFrame;
	}
	
	/**
	 * Return current video key frame
	 * @return
	 */
	public FLVVideo getCurrentKeyFrame(){
		return currentKeyFrame;
	}
	
	/**
	 * Return video sequence header packet
	 * @return
	 */
	public FLVVideo getVideoSequenceHeader(){
		return videoSequenceHeader;
	}
	
	/**
	 * Return audio sequence header packet
	 * @return
	 */
	public FLVAudio getAudioSequenceHeader(){
		return audioSequenceHeader;
	}
}
