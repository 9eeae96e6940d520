package com.allatra.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * Tracks network operations by client-side id. Lifetime totals and running averages live in
 * SharedPreferences and survive restarts. Statistics for the last period come from finished
 * operations kept in memory.
 */
public class NetworkQualityMonitor {
	
	
	private static NetworkQualityMonitor instance = null;
	private SharedPreferences preferences;
	
	private static final String PREFERENCE_NAME = "connection_quality";
	private static final String PREFERENCE_NUM_OF_OPERATIONS = "number_of_operations";
	private static final String PREFERENCE_NUM_OF_LARGE_OPERATIONS = "number_of_large_operations";
	private static final String PREFERENCE_NUM_OF_SMALL_OPERATIONS = "number_of_short_operations";
	private static final String PREFERENCE_AVERAGE_KBIT_PER_SEC = "average_kbitpersec";
	private static final String PREFERENCE_NUM_OF_ERRORS = "number_of_errors";
	private static final String PREFERENCE_AVERAGE_DELAY = "average_delay";
	/**
	 * 2 * 60 * 1000 = 120000 ms, two minutes.
	 */
	private static final long DEFAULT_MEASUREMENT_PERIOD = 2 * 60 * 1000; // given in milliseconds, used for recalculating the statistics for the last period only
	private long mLastPeriod = DEFAULT_MEASUREMENT_PERIOD;
	
	private static final int LARGE_FILE_SIZE = 10000; // in Bytes
	private static final int SMALL_FILE_SIZE = 2000; // in Bytes
	private static final int EXCELLENT_SPEED_LIMIT = 50; // in kBits/s
	private static final int GOOD_SPEED_LIMIT = 20; // in kBits/s
	private static final int EXCELLENT_DELAY_LIMIT = 500; // in miliseconds
	private static final int GOOD_DELAY_LIMIT = 1000; // in milliseconds
	
	public static final int UNKNOWN_QUALITY = 0;
	public static final int EXCELLENT_QUALITY = 1;
	public static final int GOOD_QUALITY = 2;
	public static final int BAD_QUALITY = 3;
	
	
	private long operationCounter = 0; // a simple mechanism to provide an unique identifier for each network operation as seen from the client
	
	// contains the statistic items for current (still running or ongoing) operations
	private Map<Long, NetworkStatisticItem> operations;
	//contains the statistic items of non-running operations for the last period, used for recalculated data based only on the last period
	private Queue<NetworkStatisticItem> lastOperations;
	
	private NetworkQualityMonitor(Context ctx) {
		preferences = ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		operations = new HashMap<Long, NetworkStatisticItem>();
		lastOperations = new LinkedList<NetworkStatisticItem>();
	}
	
	/**
	 * The context is used only on the first call.
	 */
	public static NetworkQualityMonitor getInstance(Context ctx) {
		if (instance == null) {
			instance = new NetworkQualityMonitor(ctx);
		}
		return instance;
	}
	
	public synchronized void setPeriod(long t) {
		mLastPeriod = t;
	}
	
	public synchronized long getPeriod() {
		return mLastPeriod;
	}
	
	/**
	 * Reset all statistics, including the operations tracked for the last period.
	 */
	public synchronized void clearHistory() {
		// Operations still running are dropped too, so later reports for their ids are ignored.
		operations.clear();
		lastOperations.clear();
		Editor edit = preferences.edit();
		edit.putInt(PREFERENCE_NUM_OF_OPERATIONS, 0);
		edit.putInt(PREFERENCE_NUM_OF_LARGE_OPERATIONS, 0);
		edit.putInt(PREFERENCE_NUM_OF_SMALL_OPERATIONS, 0);
		edit.putLong(PREFERENCE_AVERAGE_KBIT_PER_SEC, 0);
		edit.putLong(PREFERENCE_AVERAGE_DELAY, 0);
		edit.putInt(PREFERENCE_NUM_OF_ERRORS, 0);
		edit.commit();
	}
	
	/**
	 * Lifetime getters read the preferences directly without taking the monitor lock.
	 */
	public int getNumberOfOperations() {
		return preferences.getInt(PREFERENCE_NUM_OF_OPERATIONS, 0);
	}
	
	private int getNumberOfLargeOperations() {
		return preferences.getInt(PREFERENCE_NUM_OF_LARGE_OPERATIONS, 0);
	}
	
	private int getNumberOfSmallOperations() {
		return preferences.getInt(PREFERENCE_NUM_OF_SMALL_OPERATIONS, 0);
	}
	
	public long getAverageSpeed() {
		return preferences.getLong(PREFERENCE_AVERAGE_KBIT_PER_SEC, 0);
	}
	
	public int getNumberOfErrors() {
		return preferences.getInt(PREFERENCE_NUM_OF_ERRORS, 0);
	}
	
	public long getAverageDelay() {
		return preferences.getLong(PREFERENCE_AVERAGE_DELAY, 0);
	}
	
	/**
	 * Notifies the monitor that a network operation has been started
	 * Call this if a new GET/POST or other access to the network
	 * @param url the url, or identifier of the network request, used for logging
	 * @return id of the network operation to be used in the other report(...) methods. The same id must be passed to the end/error reporting callbacks
	 */
	public synchronized long reportNetworkOperationStart(String url) {
		try {
			NetworkStatisticItem oper = new NetworkStatisticItem(); 
			// Ids start at 1 and increase by one per call.
			operations.put(++operationCounter, oper);
			Log.d("AllatraNetworkQualityMonitor", String.format("Network operation %d start URL=%s", operationCounter, url));
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return operationCounter;
	}
	
	/**
	 * Notifies the monitor that a progress step in the operation has been performed
	 * The passed description could be some internal operation step
	 * @param id id of the operation, given by reportNetworkOperationStart(...)
	 * @param progressDescription describes the progress step, might be used for logging purposes
	 */
	public synchronized void reportNetworkOperationProgress(long id, String progressDescription) {
		try {
			NetworkStatisticItem oper = operations.get(id);	
			if (oper != null) {
				Log.d("AllatraNetworkQualityMonitor", String.format("Network operation %d %s, Duration: %.3f seconds", id, progressDescription, oper.getTimeFromStart() / 1000.0 ));
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Notifies the monitor about a report of the number of bytes a network operation has sent or received
	 * This data can be used to calculate the transmission speed
	 * @param id id of the operation, given by reportNetworkOperationStart(...)
	 * @param bytesTransfered number of bytes transfered so far
	 */
	public synchronized void reportBytesTransmitted(long id, long bytesTransfered) {
		try {
			Log.d("AllatraNetworkQualityMonitor", String.format("Network operation %d: %d bytes transferred", id, bytesTransfered ));
			NetworkStatisticItem oper = operations.get(id);
			if (oper != null) {
				// The value replaces the stored count, so pass the total so far, not an increment.
				oper.setBytesTransmitted(bytesTransfered);	
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Notifies the monitor that a network operation has finished successfully 
	 * @param id id of the operation, given by reportNetworkOperationStart(...)
	 */
	public synchronized void reportNetworkOperationEnd(long id) {
		try {
			NetworkStatisticItem oper = operations.get(id);
			if (oper != null) {
				oper.stop();
				Log.d("AllatraNetworkQualityMonitor", String.format("Network operation %d end, Duration: %.3f seconds, Speed: %d kBit/s", id, oper.getTime() / 1000.0, oper.getKbitPerSec() ));
				// Only transfers above 10000 bytes feed the speed average, and only those under
				// 2000 bytes feed the delay average. Anything from 2000 to 10000 bytes counts only
				// as an operation.
				if (oper.getBytesTransmitted() > LARGE_FILE_SIZE) {
					oper.useForSpeedCalculation = true;
					reportSpeed(oper.getKbitPerSec());
				}
				if (oper.getBytesTransmitted() < SMALL_FILE_SIZE) {
					oper.useForDelayCalculation = true;
					reportDelay(oper.getTime());
				}
				reportOperation();
				// Appended as operations finish, so the head of the queue is the oldest entry;
				// refreshLastOperations depends on that ordering.
				lastOperations.add(oper);
				operations.remove(id);				
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Notifies the monitor that a network operation has finished because of errors.
	 * Use this if the operation rendered useless for whatever reason
	 * @param id id of the operation, given by reportNetworkOperationStart(...)
	 */
	public synchronized void reportNetworkError(long id) {
		try {
			Log.d("AllatraNetworkQualityMonitor", String.format("Network operation %d error ", id ));
			NetworkStatisticItem oper = operations.get(id);
			if (oper != null) {
				// A failed operation counts as an operation and an error but never enters the
				// speed or delay averages.
				oper.interrupt();
				lastOperations.add(oper);
				reportOperation();
				reportError();
				operations.remove(id);	
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the number of operations for the last period
	 */
	public synchronized int getLastNumberOfOperations() {
		refreshLastOperations();
		return lastOperations.size();
	}
	
	/**
	 * Not synchronized itself; callers hold the monitor lock.
	 */
	private int getLastNumberOfLargeOperations() {
		int counter = 0;
		for (NetworkStatisticItem oper : lastOperations) {
			if (oper.succeeded() && oper.useForSpeedCalculation) {
				counter ++;
			}
		}
		return counter;
	}
	
	private int getLastNumberOfSmallOperations() {
		int counter = 0;
		for (NetworkStatisticItem oper : lastOperations) {
			if (oper.succeeded() && oper.useForDelayCalculation) {
				counter ++;
			}
		}
		return counter;
	}
	
	/**
	 * Returns the average speed for the last period
	 */
	public synchronized long getLastAverageSpeed() {
		refreshLastOperations();
		int counter = 0;
		long res = 0;
		for (NetworkStatisticItem oper : lastOperations) {
			if (oper.succeeded() && oper.useForSpeedCalculation) {
				// Incremental mean with integer division, truncated at every step: speeds 30, 45,
				// 50 give 30, then 37, then 41.
				res = (counter * res + oper.getKbitPerSec()) / (counter + 1);
				counter ++;
			}
		}
		return res;
	}
	
	/**
	 * Returns the average delay of the operations for the last period
	 */
	public synchronized long getLastAverageDelay() {
		refreshLastOperations();
		int counter = 0;
		long res = 0;
		for (NetworkStatisticItem oper : lastOperations) {
			if (oper.succeeded() && oper.useForDelayCalculation) {
				res = (counter * res  + oper.getTime()) / (counter + 1);
				counter ++;
			} 
		}
		return res;
	}
	
	/**
	 * Returns the number of failed operations for the last period
	 */
	public synchronized int getLastNumberOfErrors() {
		refreshLastOperations();
		int res = 0;
		for (NetworkStatisticItem oper : lastOperations) {
			if (oper.getInterrupted()) {
				res ++;
			}
		}
		return res;
	}
	
	/**
	 * Returns the overall connection quality for all operations
	 */
	public synchronized int getQuality() {
		return evaluateOverallQuality(getNumberOfLargeOperations(), getNumberOfSmallOperations(), getAverageSpeed(), getAverageDelay());
	}
	
	/**
	 * Returns the overall connection quality for the last period
	 */
	public synchronized int getLastQuality() {
		refreshLastOperations();
		return evaluateOverallQuality(getLastNumberOfLargeOperations(), getLastNumberOfSmallOperations(), getLastAverageSpeed(), getLastAverageDelay());
	}
	
	private int evaluateOverallQuality(int numLargeOperations, int numSmallOperations, long averageSpeed, long averageDelay) {
		int quality = UNKNOWN_QUALITY;
		// Without at least one large and one small sample the result is UNKNOWN_QUALITY. Otherwise
		// the worse rating wins: excellent speed with good delay gives GOOD_QUALITY.
		if (numLargeOperations != 0 && numSmallOperations != 0) {
			int speedQuality = evaluateSpeedQuality(numLargeOperations, averageSpeed);
			int delayQuality = evaluateRoundTripTimeQuality(numSmallOperations, averageDelay);
			if (speedQuality != UNKNOWN_QUALITY && delayQuality != UNKNOWN_QUALITY) {
				if (speedQuality == BAD_QUALITY || delayQuality == BAD_QUALITY) {
					quality = BAD_QUALITY;
				} else if (speedQuality == GOOD_QUALITY || delayQuality == GOOD_QUALITY) {
					quality = GOOD_QUALITY;
				} else {
					quality = EXCELLENT_QUALITY;
				}
			}	
		}
		return quality;
	}
	
	private int evaluateSpeedQuality(int numOperations, long averageSpeed) {
		if (numOperations == 0) {
			return UNKNOWN_QUALITY;
		} else if (averageSpeed >= EXCELLENT_SPEED_LIMIT)  {
			return EXCELLENT_QUALITY;
		} else if (averageSpeed >= GOOD_SPEED_LIMIT) {
			return GOOD_QUALITY;
		} else {
			return BAD_QUALITY;
		}
	}
	
	private int evaluateRoundTripTimeQuality(int numOperations, long averageDelay) {
		if (numOperations == 0) {
			return UNKNOWN_QUALITY;
		} else if (averageDelay < EXCELLENT_DELAY_LIMIT) {
			return EXCELLENT_QUALITY;
		} else if (averageDelay < GOOD_DELAY_LIMIT) {
			return GOOD_QUALITY;
		} else {
			return BAD_QUALITY;
		}
	}
	
	private void refreshLastOperations() {
		// remove all operations that ended before the statistic's period
		if (!lastOperations.isEmpty()) {
			long curTime = System.currentTimeMillis();
			long endTime = curTime - mLastPeriod;	
			// Stops at the first operation that ended inside the period; everything behind it is
			// taken to be newer.
			while (lastOperations.element().getEndTime() < endTime) {
				lastOperations.poll();
				if (lastOperations.isEmpty()) {
					break;
				}
			}
		}
	}
	
	private void reportError() {
		// Read-modify-write on the stored counter; every caller runs under the monitor lock.
		int e = getNumberOfErrors();
		e++;
		Editor edit = preferences.edit();
		edit.putInt(PREFERENCE_NUM_OF_ERRORS, e);
		edit.commit();
	}
	
	private void reportDelay(long delay) {
		int n = getNumberOfSmallOperations();
		int newN = n + 1;
		Log.v("AllatraNetworkQualityMonitor", "Adding delay: " + delay );
		long d = getAverageDelay();
		// n * d is computed as long. Persisted running mean: 3 samples averaging 400 ms plus a new
		// 800 ms gives (1200 + 800) / 4 = 500.
		d = (n * d + delay)/(newN);
		
		Editor edit = preferences.edit();
		edit.putInt(PREFERENCE_NUM_OF_SMALL_OPERATIONS, newN);
		edit.putLong(PREFERENCE_AVERAGE_DELAY, d);
		edit.commit();
	}
	
	private void reportSpeed(long speed) {
		long s = getAverageSpeed();
		int n = getNumberOfLargeOperations();
		int newN = n + 1;
		// Same persisted running mean for speed, truncated toward zero on each update.
		s = (n * s + speed) / (newN);
		
		Log.v("AllatraNetworkQualityMonitor", "Adding speed report: " + speed );
		
		Editor edit = preferences.edit();
		edit.putInt(PREFERENCE_NUM_OF_LARGE_OPERATIONS, newN);
		edit.putLong(PREFERENCE_AVERAGE_KBIT_PER_SEC, s);
		edit.commit();
	}
	
	private void reportOperation() {
		int n = getNumberOfOperations();
		n++;
		Editor edit = preferences.edit();
		edit.putInt(PREFERENCE_NUM_OF_OPERATIONS, n);
		edit.commit();	
	}

}
