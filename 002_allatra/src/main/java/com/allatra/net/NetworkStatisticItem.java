/*
 * Times one network operation from construction and gives its throughput. stop or interrupt freeze
 * the end time; until one of them is called, durations run against the current clock. The two
 * package-visible flags are only held here for other code to set and read.
 */
package com.allatra.net;

/**
 * One network operation as NetworkQualityMonitor records it: when it started and ended,
 * how many bytes it moved and whether it was interrupted.
 */
public class NetworkStatisticItem {
	private final long startTime;
	private long endTime;
	private long bytesTransmitted;
	private boolean stopped;
	private boolean interrupted;
	boolean useForSpeedCalculation;
	boolean useForDelayCalculation;

	public NetworkStatisticItem() {
		startTime = System.currentTimeMillis();
	}

	public long getTimeFromStart() {
		return System.currentTimeMillis() - startTime;
	}

	public void setBytesTransmitted(long total) {
		bytesTransmitted = total;
	}

	public long getBytesTransmitted() {
		return bytesTransmitted;
	}

	public void stop() {
		endTime = System.currentTimeMillis();
		stopped = true;
	}

	public void interrupt() {
		endTime = System.currentTimeMillis();
		interrupted = true;
	}

	public boolean getInterrupted() {
		return interrupted;
	}

	/**
	 * True only after stop without interrupt. If both are called, the end time is the one from the
	 * later call.
	 */
	public boolean succeeded() {
		return stopped && !interrupted;
	}

	public long getEndTime() {
		return endTime;
	}

	/** Duration in milliseconds. */
	public long getTime() {
		return (stopped || interrupted ? endTime : System.currentTimeMillis()) - startTime;
	}

	public long getKbitPerSec() {
		long time = getTime();
		// Bits per millisecond equals kbit/s: 50000 bytes over 200 ms gives 400000 / 200 = 2000. A
		// zero duration returns 0 instead of dividing.
		return time > 0 ? bytesTransmitted * 8 / time : 0;
	}
}
