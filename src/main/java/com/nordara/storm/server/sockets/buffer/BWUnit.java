package com.nordara.storm.server.sockets.buffer;

/**
 * Measure user connection bandwidth with simple sliding window
 * 
 *
 */
public class BWUnit {

	/**
	 * Loop counter for calculateBandwidth(). It is kept as a field, so concurrent calls would
	 * share it.
	 */
	private int index;
	private int measureDuration = 0;
	private int pointer = 0;
	private long[] cells;
	
	private double firstCellTime = 0;
	private double lastCellTime = 0;
	private double averageBandwidth = 0;
	private long totalSize = 0;
	private long savedBytesSize = 0;

	/**
	 * Default measure duration in packets
	 */
	public static final int DEFAULT_DURATION = 100;
	
	/**
	 * Measure user connection bandwidth with simple sliding window
	 * @param measureDuration
	 */
	public BWUnit(int measureDuration){
		// Must be at least 1. With 0 the array is empty, and the first cells[0] write throws.
		this.measureDuration = measureDuration;
		cells = new long[this.measureDuration];
	}

	/**
	 * Measure user connection bandwidth with simple sliding window
	 */
	public BWUnit(){
		this.measureDuration = DEFAULT_DURATION;
		cells = new long[this.measureDuration];
	}
	
	/**
	 * Add received bytes to sum
	 * 
	 * @param receivedBytes
	 */
	public void addReceivedByteSum(long receivedBytes) {
		
		totalSize = totalSize + receivedBytes;
		savedBytesSize = savedBytesSize + receivedBytes;
		
		// Wraps to the first cell once the window is full. Writing cell 0 also restarts the
		// window's timer.
		if ((pointer + 1) > measureDuration)
			pointer = 0;

		cells[pointer] = receivedBytes;
		
		if (pointer == 0){
			firstCellTime = System.currentTimeMillis();
		}

		// Recomputes only when the last cell is filled. With the default 100, that is once every
		// 100 calls.
		if ((pointer + 1) == measureDuration){
			lastCellTime = System.currentTimeMillis();
			calculateBandwidth();
		}
		
		pointer++;
	}
	
	/**
	 * Calculate bandwidth
	 */
	private void calculateBandwidth() {
		
		double timeDiff = ((lastCellTime - firstCellTime) / 1000);
		long bytesSum = 0;
		
		for (index = 0; index < cells.length; index++)
			bytesSum += cells[index];

		// Converts to kilobits. For example, 204800 bytes becomes 200 KB, then 1600. Over 2 s that
		// gives 800.
		bytesSum = (bytesSum / 1024) * 8;

		// A zero byte sum or zero elapsed time keeps the previous value and avoids dividing by
		// zero.
		if (bytesSum > 0 && timeDiff > 0)
			averageBandwidth = bytesSum / timeDiff;
	}

	/**
	 * Return average connection bandwidth
	 * @return
	 */
	public int getAverageBandwidth(){
		return (int)averageBandwidth;
	}
	
	/**
	 * Return saved bytes from the last check operation
	 * @return
	 */
	public long getSavedTotalBytes(){
		// Read-and-reset: each call returns only the bytes added since the previous call.
		long temp = savedBytesSize;
		savedBytesSize = 0;
		return temp;
	}
}
