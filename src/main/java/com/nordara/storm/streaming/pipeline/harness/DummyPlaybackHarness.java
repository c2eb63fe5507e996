/*
 * Simulates a playback viewer that attaches to a stream and meters its packets without sending
 * them anywhere. Video and audio payload sizes are added to its own bandwidth meter, to the
 * stream's meter and, when present, to the simulator's meter. A periodic stat timer pushes a
 * reused viewer statistics package to the stream's application and ends the viewer once its
 * viewing time is over. Teardown runs through shutdown or a closing source state, and the
 * isRemoving and isRemoved flags keep each step from running twice.
 */
package com.nordara.storm.streaming.pipeline.harness;

import com.nordara.sockets.ISocketConnection;
import com.nordara.storm.cloud.models.Device;
import com.nordara.storm.simulator.DummySimulator;
import com.nordara.storm.streaming.applications.IApplication;
import com.nordara.storm.streaming.applications.statistics.StatEventType;
import com.nordara.storm.streaming.applications.statistics.StatPackageTypes;
import com.nordara.storm.streaming.applications.statistics.ViewerStatPackage;
import com.nordara.storm.streaming.containers.IAudioPacket;
import com.nordara.storm.streaming.containers.IDatapacket;
import com.nordara.storm.streaming.containers.IMediaPacket;
import com.nordara.storm.streaming.containers.IVideoPacket;
import com.nordara.storm.streaming.containers.MediaCache;
import com.nordara.storm.streaming.containers.StreamMetaData;
import com.nordara.storm.streaming.meter.BandwidthMeter;
import com.nordara.storm.streaming.pipeline.IMuxerPipeline;
import com.nordara.storm.streaming.pipeline.IOutputPipeline;
import com.nordara.storm.streaming.pipeline.IStreamPipeline;
import com.nordara.storm.streaming.pipeline.ITransportPipeline;
import com.nordara.storm.streaming.pipeline.PipelineState;
import com.nordara.storm.streaming.pipeline.PipelineType;
import com.nordara.storm.streaming.pipeline.stream.VideoStream;
import com.nordara.utilities.charset.RandomStringGenerator;

import java.nio.ByteBuffer;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DummyPlaybackHarness implements IOutputPipeline, IMuxerPipeline 
{

	/**
	 * Shared counter for the first constructor, so dummies created that way get IDs 1, 2, 3 and so
	 * on.
	 */
	private static AtomicInteger dummyNextID = new AtomicInteger(0);
	
	private int dummyID = 0;
	
	private int id = 0;
	
	/**
	 * Viewer statistics
	 */
	private int audioPacketCount = 0;
	private int videoPacketCount = 0;
	private int dataPacketCount = 0;
	
	
	/**
	 * Gates audio counting: the constructors and play reset it to false and only a video packet
	 * sets it, so audio arriving before the first video packet is ignored.
	 */
	private boolean firstPackageArrived = true;
	
	/**
	 * Stream reference
	 */
	private IStreamPipeline videoStream;
	
	/**
	 * Viewer activity object
	 */
	private ViewerStatPackage statPackage;

	private volatile PipelineState state = PipelineState.CONNECTING;
	private volatile long startTime = System.currentTimeMillis();

	private long endTime;
	
	private Logger logger;
	
	/**
	 * isRemoving marks that teardown has begun and blocks reentry; isRemoved is set last, by
	 * delete, and stops stat and state handling.
	 */
	volatile boolean isRemoved = false;
	volatile boolean isRemoving = false;
	private DummySimulator simulator;
	
	private BandwidthMeter bwMeter;
	
	public DummyPlaybackHarness(IStreamPipeline stream, int dummyViewingDuration)
	{
		dummyID = dummyNextID.incrementAndGet();
		this.logger = LogManager.getLogger(DummyPlaybackHarness.class);
		bwMeter = new BandwidthMeter();
		// The viewing duration is in seconds; for 30 the viewer ends at startTime + 30000 ms.
		this.endTime = this.startTime + (dummyViewingDuration * 1000);
		this.state = PipelineState.PUBLISHED;
		this.firstPackageArrived = false;
		// Registers this harness as a target of the stream only after the state is already
		// PUBLISHED.
		this.attachSource(stream);
	}
	
	public DummyPlaybackHarness(int dummyAmount, DummySimulator simulator, IStreamPipeline stream, int dummyViewingDuration)
	{
		// Uses the caller-supplied number as the ID instead of the shared counter, and keeps the
		// simulator for shared metering and the death notification.
		dummyID = dummyAmount;
		this.simulator = simulator;
		this.logger = LogManager.getLogger(DummyPlaybackHarness.class);
		bwMeter = new BandwidthMeter();
		this.endTime = this.startTime + (dummyViewingDuration * 1000);
		this.state = PipelineState.PUBLISHED;
		this.firstPackageArrived = false;
		this.attachSource(stream);
	}

	@Override
	public void onVideoPacket(IVideoPacket videoPacket)
	{
		if(state.equals(PipelineState.PUBLISHED))
		{
			if(firstPackageArrived == false)
			{
				firstPackageArrived = true;
			}
			// Capacity, not remaining bytes, is counted, so the full buffer size is metered.
			bwMeter.addReceivedBytes(videoPacket.getPayload().capacity());
			
			this.videoStream.getBWMeter().addReceivedBytes(videoPacket.getPayload().capacity());
			if(this.simulator != null)
			{
				this.simulator.getBWMeter().addReceivedBytes(videoPacket.getPayload().capacity());
			}
			
			videoPacketCount++;
		}
	}

	@Override
	public void onAudioPacket(IAudioPacket audioPacket)
	{
		if(state.equals(PipelineState.PUBLISHED))
		{
			if(firstPackageArrived == true)
			{
				audioPacketCount++;
				
				bwMeter.addReceivedBytes(audioPacket.getPayload().capacity());
				
				this.videoStream.getBWMeter().addReceivedBytes(audioPacket.getPayload().capacity());
				if(this.simulator != null)
				{
					this.simulator.getBWMeter().addReceivedBytes(audioPacket.getPayload().capacity());
				}
			}
		}
	}

	@Override
	public void onDataPacket(IDatapacket dataPacket)
	{
		// DO NOTHING
	}

	@Override
	public void pause()
	{
		logger.info("Paused for viewer dummyID: " + dummyID);
		// Packet handlers and stat pushes require PUBLISHED, so a paused viewer stops metering
		// while its bandwidth meter still gets timer ticks.
		state = PipelineState.HIBERNATED;
	}

	@Override
	public void play()
	{
		// Resetting the flag makes audio wait for the next video packet after resuming.
		firstPackageArrived = false;
		state = PipelineState.PUBLISHED;
	}

	@Override
	public ITransportPipeline attachSource(ITransportPipeline source)
	{
		// Only the first source is kept; later calls leave the current one attached and still
		// return this.
		if(videoStream == null)
		{
			videoStream = (IStreamPipeline)source;
			videoStream.attachTarget(this);
		}
		return this;
	}

	@Override
	public void detachSource()
	{
		if(videoStream != null)
		{
			videoStream.detachTarget(this);
			videoStream = null;
		}
		state = PipelineState.CONNECTED;
	}
	
	private ViewerStatPackage createStatPackage(boolean last)
	{
		// One package is created lazily and reused across timer events, so the ID, random IP and
		// start time stay fixed for a session; callers clear the field after a final package so
		// the next call builds a new one.
		ViewerStatPackage vs = this.statPackage;
		if(vs == null)
		{
			vs = new ViewerStatPackage();
			vs.setEsID(RandomStringGenerator.generateString(5) + "_" + RandomStringGenerator.getCutTimestamp(10));
			vs.setDevice(Device.DESKTOP);
			vs.setIpAddress(getRandomIPAddress());
			vs.setStreamKey(this.videoStream.getOriginalStreamKey());
			vs.setCurrentTime(startTime);
			vs.setType(StatPackageTypes.VIEWER_UPDATE);
			statPackage = vs;
		}
		
        // Data usage is the total received by this viewer's own meter, refreshed on each call.
        vs.setDataUsage(this.getBWMeter().getTotalBytesReceived());
		
		// A final package gets the current time as end time and the VIEWER_END type.
		if(last)
		{
			vs.setEndTime(System.currentTimeMillis());
			vs.setType(StatPackageTypes.VIEWER_END);
		}
		
		return vs;
	}

	@Override
	public void onStatTimerEvent(StatEventType eventType)
	{
		if(isRemoved == false)
		{
			if(state.equals(PipelineState.PUBLISHED))
			{
				switch(eventType)
				{
					case VIEWER:
					case ALL:
						// copy() is pushed rather than the cached package, which keeps being
						// updated on later events.
						videoStream.getApplication().pushStatData(this.createStatPackage(false).copy());
						break;
					default:
						break;
				}
			}
			// The meter is notified on every tick while not removed, whatever the pipeline state.
			bwMeter.onTimerNotify();
		}
		// This check runs even after removal; shutdown returns at once if teardown already began.
		if(System.currentTimeMillis() > this.endTime)
		{
			this.shutdown();
		}
	}

	private String getRandomIPAddress()
	{
		Random r = new Random();
		return "" + r.nextInt(256) + "." + r.nextInt(256) + "." + r.nextInt(256) + "." + r.nextInt(256);
	}

	@Override
	public PipelineType getPipelineType()
	{
		return PipelineType.OUTPUT;
	}

	@Override
	public PipelineState getState()
	{
		return this.state;
	}

	@Override
	public BandwidthMeter getBWMeter()
	{
		return this.bwMeter;
	}

	@Override
	public int getVideoPacketCount()
	{
		return videoPacketCount;
	}

	@Override
	public int getAudioPacketCount()
	{
		return audioPacketCount;
	}

	@Override
	public int getDataPacketCount()
	{
		return dataPacketCount;
	}

	@Override
	public ISocketConnection getSocketConnection()
	{
		//DO NOTHING
		return null;
	}

	@Override
	public boolean isClosed()
	{
		// True only once delete has run.
		return isRemoved;
	}

	@Override
	public IMediaPacket getMediaPacketFromBuffer(long time, TimeUnit unit) throws InterruptedException
	{
		// DO NOTHING!
		return null;
	}

	@Override
	public HarnessType getHarnessType()
	{
		return HarnessType.MSE_WEBSOCKET;
	}

	@Override
	public void onSourceStateChange(PipelineState newState)
	{
		if(isRemoved == false)
		{
			// Skipped once shutdown or an earlier close began, so a source closing during teardown
			// is ignored.
			if(isRemoving == false)
			{
				switch(newState)
				{
					case ERROR:
					case CLOSED:
						this.isRemoving = true;
						// isRemoving is already set here, so a later shutdown call returns without
						// pushing a second final package.
						this.videoStream.detachTarget(this);
						this.state = PipelineState.CLOSED;
						if(this.statPackage != null)
						{
							videoStream.getApplication().pushStatData(this.createStatPackage(true).copy());
							this.statPackage = null;
						}
						this.delete();
						break;
					// Hibernation ends the current stat session but keeps the viewer attached; the
					// next VIEWER or ALL event after play restores PUBLISHED starts a new package.
					case HIBERNATED:
						this.state = PipelineState.HIBERNATED;
						if(this.statPackage != null)
						{
							videoStream.getApplication().pushStatData(this.createStatPackage(true).copy());
							this.statPackage = null;
						}
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public StreamMetaData getStreamMetaData()
	{
		return videoStream.getStreamMetaData();
	}

	@Override
	public void setID(int id)
	{
		this.id = id;
	}

	@Override
	public int getID()
	{
		return id;
	}

	@Override
	public boolean isInternal()
	{
		return false;
	}

	@Override
	public void onMetadata(StreamMetaData metaData)
	{
		// DO NOTHING
		
	}

	@Override
	public void attachTarget(ITransportPipeline muxer)
	{
		// DO NOTHING
		
	}

	@Override
	public void detachTarget(ITransportPipeline muxer)
	{
		// DO NOTHING
		
	}

	@Override
	public ITransportPipeline getSource()
	{
		return videoStream;
	}

	@Override
	public IApplication getApplication()
	{
		return videoStream != null ? videoStream.getApplication() : null;
	}

	@Override
	public long getStartTime()
	{
		return startTime;
	}

	@Override
	public ByteBuffer getPacketFromQueue()
	{
		// DO NOTHING
		return null;
	}

	@Override
	public void createVideoPacket(IVideoPacket packet)
	{
		// DO NOTHING
		
	}

	@Override
	public void createAudioPacket(IAudioPacket packet)
	{
		// DO NOTHING
		
	}

	@Override
	public void sendPacket(ByteBuffer bbuffer)
	{
		// DO NOTHING
		
	}

	@Override
	public MediaCache getMediaCache()
	{
		return null;
	}

	@Override
	public void makeError()
	{
		// DO NOTHING
	}

	@Override
	public void onPacketCreation(ByteBuffer packet)
	{
		//Dummy should not be triggered for packet creation		
	}

	public void delete()
	{
		// A second call returns before destroying the meter again.
		if(this.isRemoved)
		{
			return;
		}
		if(bwMeter != null)
		{
			bwMeter.destroy();
		}
		this.statPackage = null;
		isRemoved = true;
	}
	
	@Override
	public void shutdown()
	{
		// Guards against repeated shutdowns, including the one the stat timer issues on each tick
		// after the end time.
		if(this.isRemoving)
		{
			return;
		}
		this.isRemoving = true;
		logger.info("Shutting down MSEPlayback for WSWrapper");
		if(this.videoStream != null)
		{
			// videoStream is not cleared here, because the final stat push below still reads the
			// application from it.
			this.videoStream.detachTarget(this);
		}
		if(this.statPackage != null)
		{
			((VideoStream) this.videoStream).getApplication().pushStatData(this.createStatPackage(true).copy());
			this.statPackage = null;
			// The simulator hears of the death only when a stat package exists, that is after at
			// least one VIEWER or ALL push while published and before any final package was sent.
			if(this.simulator != null)
			{
				this.simulator.onDummyDeath(this);
			}
		}
		this.delete();
	}

}
