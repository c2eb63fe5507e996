/*
 * Keeps a size-bounded singly linked chain of DVRItem packets for replay. addNewElement appends
 * items, numbers them in arrival order and evicts the oldest once the byte total exceeds the
 * limit. findStartingElement walks the chain from the oldest item to pick a key frame to start
 * playback from. cacheTime tracks the time span between the oldest and newest item held.
 */
package com.nordara.storm.server.sockets.buffer;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DVRBuffer {

	private long cacheSize = 0;
	public volatile AtomicLong cacheTime = new AtomicLong(0);
	private boolean isEnabled;
	private int maxCacheTime = 0;
	private long maxCacheSize = 0;

	private int duration = 0;
	private Logger logger;
	private DVRItem firstElement;
	private DVRItem lastElement;
	private DVRItem headerElement;
	private int itemsNumber = 0;
	
	public DVRBuffer(boolean isEnabled, int maxCacheSize){
		this.isEnabled = isEnabled;
		//Convert MB to Byte
		this.maxCacheSize = (long) maxCacheSize * 1024 * 1024;
		this.logger = LogManager.getLogger(DVRBuffer.class);
		
		if (isEnabled){
			logger.info("New DVRBuffer was created! Size: " + maxCacheSize);
		}
	}
	
	public void addNewElement(DVRItem item){
		
		//If cache isn't enabled
		if (!isEnabled)
			return;
		
		//If linked list is empty
		if (firstElement == null)
			headerElement = item;
		
		if (lastElement == null){

			firstElement = item;
			lastElement = item;
			cacheSize += item.getDataSize();

		} else {

			// Oldest items are evicted before the new one is linked, so the total can end above
			// maxCacheSize by up to the new item's size; deleting each unlinked item drops its
			// packet reference.
			while (cacheSize > maxCacheSize) {

				DVRItem nextItem = firstElement.getNextElement();
				cacheSize -= firstElement.getDataSize();
				firstElement.delete();
				firstElement = nextItem;
			}

			// If eviction emptied the chain, the new item becomes its only item.
			if (firstElement == null)
				firstElement = item;
			else
				lastElement.setNextItem(item);
			lastElement = item;
			cacheSize += item.getDataSize();
		}

		// Order IDs count every item ever added, evicted ones included, starting at 0.
		item.setOrderID(itemsNumber);
		itemsNumber++;
		cacheTime.set(lastElement.getPacketTime() - firstElement.getPacketTime());
	}

	public DVRItem findStartingElement(long startingTime) throws Exception{
		
		DVRItem element = firstElement;
		
		// A time before the oldest item starts at the first key frame held; a time beyond the
		// newest item reaches the last branch and fails with "overtime".
		if (startingTime < element.getPacketTime()){
			//Instruction: start playing a video from the beginning 
			
			while (element != null && !element.isKeyFrame())
				element = element.getNextElement();
			
			if (element == null)
				throw new Exception("no key frame");
			
		} else if (startingTime >= firstElement.getPacketTime() && startingTime <= lastElement.getPacketTime() ) { 
			
			//First key frame after the starting time
			while (element != null && (startingTime >= element.getPacketTime() || !element.isKeyFrame()))
				element = element.getNextElement();
			
			// Only key frames strictly later than startingTime qualify, so a time equal to the
			// newest item's time finds none.
			if (element == null)
				throw new Exception("overtime");
			
			return element;
			
		} else if (startingTime > element.getPacketTime()) {
			//If starting time is too late for this live streaming
			throw new Exception("overtime");
		}
		
		return element;
	}

	public int getMaxCacheTime(){
		return maxCacheTime;
	}

	public long getMaxCacheSize(){
		return maxCacheSize;
	}

	public long getCacheTime(){
		return cacheTime.get();
	}

	public long getCacheSize(){
		return cacheSize;
	}

	
}
