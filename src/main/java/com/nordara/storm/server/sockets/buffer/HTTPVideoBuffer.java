/*
 * Turns a live FLV packet feed into an MP4 stream for one HTTP client. pushPacket hands packets to
 * a MuxerTask that is created on the first call and run on the sender thread pool. synthesize
 * drains that task's raw buffer into an MP4Muxer, after first priming it with the source's cached
 * sequence headers and packets. The muxer returns MP4 data through onChunkCreation, which frames
 * it as an HTTP chunk, putting the response headers before the first one, and sends it at once. A
 * failed send, a poison packet or a disconnect event ends the pipeline.
 */
package com.nordara.storm.server.sockets.buffer;

import com.nordara.media.muxer.IDataPipeline;
import com.nordara.media.muxer.MP4Muxer;
import com.nordara.media.muxer.containers.flv.iso.AbstractFLVPacket;
import com.nordara.media.muxer.containers.mp4.metadata.MP4Metadata;
import com.nordara.sockets.ISocketConnection;
import com.nordara.sockets.protocols.http.builders.ResponseHeaderBuilder;
import com.nordara.sockets.events.ISocketEventHandler;
import com.nordara.sockets.events.SocketEventType;
import com.nordara.storm.server.sockets.TaskThreadPoolManager;
import com.nordara.storm.server.sockets.VideoStream;
import com.nordara.storm.server.sockets.packet.HTTPSimplePacket;
import com.nordara.storm.server.sockets.threads.MuxerTask;
import com.nordara.storm.server.sockets.threads.SenderTask;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class HTTPVideoBuffer implements IDataPipeline, ISocketEventHandler, IVideoBuffer{

	private ISocketConnection userConnection;
	private BlockingQueue<HTTPSimplePacket> mp4PacketBuffer;
	private VideoStream videoStream;
	private MP4Muxer muxer;

	private final AtomicInteger muxerPacketCount = new AtomicInteger(0);
	private final AtomicInteger senderPacketCount = new AtomicInteger(0);
	/**
	 * Set once by delete(); after that pushPacket drops packets and the synthesize loop stops.
	 */
	private volatile boolean isRemoved = false;
	private final long startTime;
	private long firstPacketTime = 0;
	private long lastPacketDeltaTime = 0;
	private int lastPacketID = 0;
	private volatile MuxerTask muxThread = null;
	private SenderTask senderThread = null;
	private boolean isFirstPackage = true;
	/**
	 * Set by a poison packet in synthesize or by the disconnect event; either one ends the
	 * synthesize loop at its next check.
	 */
	private Boolean isPoisoned = false;
	private boolean seekMode = false;
	private boolean block = false;
	private BWUnit bwUnit;
	private boolean firstRenew = true;
	
	public HTTPVideoBuffer(ISocketConnection connection, VideoStream videoStream){
		
		startTime = System.currentTimeMillis();
		this.userConnection = connection;
		this.videoStream = videoStream;
		this.mp4PacketBuffer = new LinkedBlockingQueue<HTTPSimplePacket>();
		this.bwUnit = new BWUnit();
		
		connection.addEventListener(SocketEventType.ON_DISCONNECT, this);
	}
	
	public void pushPacket(AbstractFLVPacket packet){
		
		if (isRemoved || block)
			return;

		// Reading the volatile field once means a concurrent delete() that nulls it cannot leave
		// this call without a task.
		MuxerTask task = muxThread;
		if (task == null){
			task = new MuxerTask(this);
			muxThread = task;
			TaskThreadPoolManager.getSenderThreads().execute(task);
		}
		
		if (firstPacketTime == 0)
			firstPacketTime = System.currentTimeMillis();
		
		lastPacketID = packet.getID();
		// Milliseconds since the first pushed packet; a packet pushed 2500 ms after the first
		// gives 2500.
		lastPacketDeltaTime = System.currentTimeMillis() - firstPacketTime;
					 
		muxerPacketCount.incrementAndGet();
		task.add(packet);
	}

	public void synthesize() throws InterruptedException{

		while (!isPoisoned && !isRemoved){
			
			if (muxer == null){
				
				// On the first pass the muxer is built from the source connection's metadata and
				// frame rate controller and from the application's variable-FPS and
				// key-frame-compensation settings.
				muxer = new MP4Muxer(new MP4Metadata(videoStream.getSourceConnection().getMetaData()), this,
						videoStream.getSourceConnection().getEncoder().getFrameRateController(), videoStream.getVideoApplication().isVariableFPS(),
						getVideoStream().getVideoApplication().isKeyFrameCompensation());
				
				//Feed sequence headers and cached packets to the muxer first
				if (videoStream.getSourceConnection().getCachedPackets().getVideoSequenceHeader() != null)
					muxThread.add(videoStream.getSourceConnection().getCachedPackets().getVideoSequenceHeader());

				if (videoStream.getSourceConnection().getCachedPackets().getAudioSequenceHeader() != null)
					muxThread.add(videoStream.getSourceConnection().getCachedPackets().getAudioSequenceHeader());
				
				Iterator<AbstractFLVPacket> cachedPackets = videoStream.getSourceConnection().getCachedPackets().iterator();
				cachedPackets.forEachRemaining(s -> {
					
					if (muxThread != null)
						muxThread.add(s);
				});

				// Tells the muxer how many packets are queued at this point, sequence headers and
				// cached packets included. synthesize is then entered again; the muxer now exists,
				// so the else branch starts taking packets.
				muxer.setFramesToSkip(muxThread.getRawPacketsBuffer().size());
				synthesize();
				
			} else {
			
				// take() blocks until the MuxerTask buffer holds a packet.
				AbstractFLVPacket packet = (AbstractFLVPacket) muxThread.getRawPacketsBuffer().take();
			
				// Type 0 is the poison packet added by delete(); it stops the loop instead of
				// reaching the muxer.
				if (packet.getPacketType() != 0 && muxer != null){
					muxer.pushPacket(packet);
				} else {
					isPoisoned = true;
				}
			}
		}
	}

	@Override
	public void transportPacket(AbstractFLVPacket flvPacket) {
	}

	@Override
	public void grabDVRPackage() throws InterruptedException {
	}

	@Override
	 public void onChunkCreation(ByteBuffer buffer) {
		
		if (mp4PacketBuffer == null)
			return;
		
		ByteBuffer header = null;
		
		if (isFirstPackage){
			
			isFirstPackage = false;

			ResponseHeaderBuilder builder = new ResponseHeaderBuilder();
			builder.addHeader("Content-Type", "video/mp4");
			builder.addHeader("status", "ok");
			builder.addHeader("accept-ranges", "none");
			builder.addHeader("Transfer-Encoding", "chunked");
			builder.addHeader("Cache-Control","no-cache, no-store, must-revalidate");
			builder.addHeader("Content-Encoding", "none");
			builder.addHeader("Connection", "close");
			builder.addHeader("access-control-allow-origin", "*");
			
			header = ByteBuffer.wrap(builder.getHeader());
		}

		buffer.position(0);
		ByteBuffer finalPackage = null;
				
		if (header != null){
			
			// The chunk size is the length of the whole backing array, so a 4096-byte array gives
			// the size line "1000\r\n".
			ByteBuffer front = ByteBuffer.wrap(new String(Integer.toHexString(buffer.array().length) + "\r\n").getBytes());
			ByteBuffer end = ByteBuffer.wrap(new String("\r\n").getBytes());
			
			// Because of position(0) above, put(buffer) copies from the start; the sum covers the
			// headers, size line, data and closing CRLF.
			finalPackage = ByteBuffer.allocate(buffer.array().length + header.array().length + front.array().length + end.array().length)
					.put(header).put(front.array()).put(buffer).put(end.array()).position(0);
			
		} else {
			
			ByteBuffer front = ByteBuffer.wrap(new String(Integer.toHexString(buffer.array().length) + "\r\n").getBytes());
			ByteBuffer end = ByteBuffer.wrap(new String("\r\n").getBytes());
			
			finalPackage = ByteBuffer.allocate(buffer.array().length + front.array().length + end.array().length)
					.put(front.array()).put(buffer.array()).put(end.array()).position(0);
		}
		
		mp4PacketBuffer.add(new HTTPSimplePacket(finalPackage));
		sendPackets();
	}
	
	public void sendPackets(){

		if (!mp4PacketBuffer.isEmpty() && !isRemoved){

			try {
				
				// The size is recorded from peek() before the packet is taken and sent, so its
				// bytes count toward bandwidth even when the send fails.
				bwUnit.addReceivedByteSum(mp4PacketBuffer.peek().getMessageSize());
				
				if (mp4PacketBuffer.take().send(userConnection)){
					
					senderPacketCount.incrementAndGet();
				} else {
					
					// A failed send tears down the whole buffer.
					delete();
				}
				
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void delete() {

		// The poison packet and the muxer close happen on every call; the field cleanup below runs
		// only the first time.
		if (muxThread != null)
			muxThread.add(new RawQueuePoision());
		
		if (muxer != null)
			muxer.closeMuxer();
		
		if (isRemoved == false){
			
			isRemoved = true;
			
			if (mp4PacketBuffer != null){
				
				mp4PacketBuffer.clear();
				// Once the queue is null, later onChunkCreation calls return at once.
				mp4PacketBuffer = null;
			}
			
			muxThread = null;
			senderThread = null;
			muxer = null;
			videoStream = null;
		}
	}
	
	public ISocketConnection getConnection(){
		return userConnection;
	}
	
	public VideoStream getVideoStream(){
		return videoStream;
	}

	public boolean isInSeekMode(){
		return this.seekMode;
	}

	@Override
	public String getChannelUniq() {
		return "";
	}

	@Override
	public BWUnit getBWUnit() {
		return bwUnit;
	}
	
	@Override
	public long getFirstPacketTime(){
		return this.firstPacketTime;
	}
	
	@Override
	public long getLastPacketDeltaTime(){
		return this.lastPacketDeltaTime;
	}
	
	@Override
	public int getMuxerPacketCount(){
		return muxerPacketCount.get();
	}

	@Override
	public int getSenderPacketCount(){
		return senderPacketCount.get();
	}
	
	/**
	 * Registered in the constructor for ON_DISCONNECT; it marks the pipeline poisoned and asks the
	 * stream to drop this client.
	 */
	public void onSocketEvent(SocketEventType event, ISocketConnection conn){
		isPoisoned = true;
		
		if (videoStream != null)
			videoStream.removeClient(this);
	}
}
