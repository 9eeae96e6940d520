/*
 * The constructor starts a separate thread that probes the record URL and reports whether the
 * server answers. The caller then applies the setters, calls setRecording(true) and runs the
 * object on a thread. run() reads fixed-size chunks from the microphone or a test URL, scales them
 * by the mic volume, measures their loudness and collects them in memory until a stop, the silence
 * time-out or the end of input. The whole recording is then sent in one POST, and the answer or
 * the failure goes back through the handler. release() blocks any later send and disconnects the
 * connection that is open.
 */
package com.allatra.qasar;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Records speech from the microphone (16 kHz, mono, 16 bit PCM) and sends it to the recognition server at the
 * record URL. Runs on its own thread (QasarAPI starts it) and reports to QasarAPI's handler:
 * 1001 server ready, 1002 server unreachable, 1003 server error (at creation), 1004 volume (field volume,
 * 0..10000), 1005 recognition failed (obj message), 1006 audio being sent, 1007 recognition result (obj: the
 * server's answer), 1008 recognition time (arg1 sent, arg2 answered, ms).
 * Recording ends with RecStop, or (unless manual stop is set) when nothing louder than silence was heard for
 * the mic time-out.
 */
public class Recorder implements Runnable {
	public static final int SERVER_READY = 1001;
	public static final int SERVER_UNREACHABLE = 1002;
	public static final int SERVER_ERROR = 1003;
	public static final int VOLUME = 1004;
	public static final int RECOGNITION_FAILED = 1005;
	public static final int SENDING = 1006;
	public static final int RECOGNITION_RESULT = 1007;
	public static final int RECOGNITION_TIME = 1008;

	private static final String TAG = "Recorder";
	private static final int SAMPLE_RATE = 16000;
	/**
	 * 3200 bytes are 1600 samples of two bytes, and at 16000 samples a second that is 100 ms.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 3200; // 100 ms
	private static final int SPEECH_LEVEL = 1000; // RMS above which a buffer counts as speech

	private final Handler mHandler;
	private final String mQasarId;
	private final URL mRecordUrl;
	private final String mLanguage;
	/**
	 * An empty target language makes open() fall back to the language given at construction.
	 */
	private String mTargetLanguage = "";
	private String mGrammar = "";
	private String mFileURL = "";
	/**
	 * Zero or less means DEFAULT_BUFFER_SIZE is used.
	 */
	private int mBufferSize;
	private boolean mManualStop;
	/**
	 * Milliseconds of recorded audio, counted from the samples rather than the clock; zero or less
	 * turns the time-out off.
	 */
	private int mMicTimeOut = 1200;
	/**
	 * Gain in percent: 100 leaves the samples unchanged, 200 doubles them.
	 */
	private int mMicVolume = 100;
	/**
	 * These flags are written from the caller's thread (setters, RecStop, release) and read by the
	 * recording thread, hence volatile.
	 */
	private volatile boolean mRecording;
	private volatile boolean mStop;
	private volatile boolean mSend;
	private volatile boolean mReleased;
	/**
	 * The connection open() created most recently, kept so that release() can disconnect it from
	 * another thread.
	 */
	private volatile HttpURLConnection mConnection;

	/** Loudness of the last recorded buffer, 0..10000. */
	public int volume;

	public Recorder(Context context, Handler handler, String qasarId, URL recordUrl, String language) {
		mHandler = handler;
		mQasarId = qasarId;
		mRecordUrl = recordUrl;
		mLanguage = language;
		// The probe runs off the caller's thread because Android refuses network access on the
		// main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				checkServer();
			}
		}, "QasarInit").start();
	}

	private void checkServer() {
		try {
			HttpURLConnection c = open();
			int code = c.getResponseCode();
			String answer = read(c, code);
			c.disconnect();
			if (code == HttpURLConnection.HTTP_OK) {
				mHandler.sendMessage(mHandler.obtainMessage(SERVER_READY));
			} else {
				// The server's body is passed on when it has one, otherwise a text such as "HTTP
				// 503".
				mHandler.sendMessage(mHandler.obtainMessage(SERVER_ERROR, answer.length() > 0 ? answer : "HTTP " + code));
			}
		} catch (IOException e) {
			mHandler.sendMessage(mHandler.obtainMessage(SERVER_UNREACHABLE, e.toString()));
		}
	}

	public void release() {
		// mReleased keeps run() and its send from starting, mSend and mStop end a recording in
		// progress without sending, and disconnecting cuts short a request already under way.
		mReleased = true;
		mSend = false;
		mStop = true;
		HttpURLConnection c = mConnection;
		if (c != null) {
			c.disconnect();
		}
	}

	public void setMicVolume(int micVolume) {
		mMicVolume = micVolume;
	}

	public void setRecGrammar(String grammar) {
		mGrammar = grammar;
	}

	public void setBufferSize(int bufferSize) {
		mBufferSize = bufferSize;
	}

	public void setManualStop(boolean manualStop) {
		mManualStop = manualStop;
	}

	/** Test input: when set, the audio (16 kHz mono 16 bit PCM) is read from this URL instead of the microphone. */
	public void setFileURL(String fileURL) {
		mFileURL = fileURL;
	}

	public void setTargetLanguage(String language) {
		mTargetLanguage = language;
	}

	public boolean isRecording() {
		return mRecording;
	}

	public void setRecording(boolean recording) {
		// Needed before each run: run() does not clear mStop or mSend, so after a RecStop the next
		// run would end before reading a chunk and, with mSend still true, send an empty
		// recording.
		if (recording) {
			mStop = false;
			mSend = false;
		}
		mRecording = recording;
	}

	public void setMicTimeOut(int micTimeOut) {
		mMicTimeOut = micTimeOut;
	}

	/** Ends the recording; with bRecognize the recorded audio goes to the server, otherwise it is dropped. */
	public void RecStop(boolean bRecognize) {
		// Ignored when nothing is recording, so a late stop does not mark the next run.
		if (mRecording) {
			mSend = bRecognize;
			mStop = true;
		}
	}

	@Override
	public void run() {
		mRecording = true;
		// A released recorder reports a failure without opening the microphone.
		if (mReleased) {
			mRecording = false;
			mHandler.sendMessage(mHandler.obtainMessage(RECOGNITION_FAILED, "recorder released"));
			return;
		}
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		AudioRecord record = null;
		InputStream file = null;
		try {
			// For example, setBufferSize(0) gives 3200-byte chunks.
			int size = mBufferSize > 0 ? mBufferSize : DEFAULT_BUFFER_SIZE;
			if (mFileURL != null && mFileURL.length() > 0) {
				file = new URL(mFileURL).openStream();
			} else {
				int min = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				// The platform buffer is twice the larger of the chunk size and the platform
				// minimum, so it can hold two chunks between reads.
				record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, Math.max(size, min) * 2);
				if (record.getState() != AudioRecord.STATE_INITIALIZED) {
					throw new IOException("microphone unavailable");
				}
				record.startRecording();
			}
			// Rounding down to an even size keeps every chunk to whole 16-bit samples: 3201
			// becomes 3200.
			byte[] buffer = new byte[size & ~1];
			long recordedMs = 0;
			long lastSpeechMs = 0;
			while (!mStop) {
				int n = (file != null) ? readFully(file, buffer) : record.read(buffer, 0, buffer.length);
				// Only AudioRecord reports errors as negative counts; readFully never returns less
				// than zero.
				if (n < 0 && record != null) {
					throw new IOException("microphone read error " + n);
				}
				// Zero bytes, from the end of the test file or an empty microphone read, ends the
				// loop and sends what has been gathered.
				if (n <= 0) { // end of the test file
					mSend = true;
					break;
				}
				// A test file's last chunk can end on an odd byte, which is dropped along with its
				// half sample.
				n &= ~1;
				int rms = amplify(buffer, n);
				pcm.write(buffer, 0, n);
				// Duration follows from the byte count: 3200 bytes are 1600 samples, 1600 × 1000 /
				// 16000 = 100 ms.
				recordedMs += n / 2 * 1000L / SAMPLE_RATE;
				// Scales the RMS to 0..10000: an RMS of 1000 gives 1000 × 10000 / 32768 = 305.
				volume = Math.min(10000, rms * 10000 / 32768);
				mHandler.sendMessage(mHandler.obtainMessage(VOLUME));
				// lastSpeechMs starts at 0, so without any speech the run stops once mMicTimeOut
				// of audio is recorded: with the defaults, after 12 chunks of 100 ms.
				if (rms >= SPEECH_LEVEL) {
					lastSpeechMs = recordedMs;
				}
				// Example: with speech last heard at 500 ms and a 1200 ms time-out, the loop ends
				// and sends when recordedMs reaches 1700.
				if (!mManualStop && mMicTimeOut > 0 && recordedMs - lastSpeechMs >= mMicTimeOut) {
					mSend = true;
					break;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "recording failed", e);
			// A failed recording is never sent, even after a stop that asked for recognition.
			mSend = false;
			mHandler.sendMessage(mHandler.obtainMessage(RECOGNITION_FAILED, String.valueOf(e.getMessage())));
		} finally {
			if (record != null) {
				// stop() only when recording actually started, since startRecording may not have
				// run; release() frees the microphone in every case.
				if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
					record.stop();
				}
				record.release();
			}
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
					// nothing to do
				}
			}
			// mRecording turns false before the upload, so isRecording() is false while the audio
			// is being sent.
			volume = 0;
			mRecording = false;
		}
		// A release during recording keeps the audio from being sent.
		if (mSend && !mReleased) {
			send(pcm.toByteArray());
		}
	}

	/** Applies the mic volume (percent) to the samples and returns their RMS level. */
	private int amplify(byte[] buffer, int length) {
		double sum = 0;
		for (int i = 0; i < length; i += 2) {
			// Samples are little-endian: the low byte is masked to 0..255 and the high byte keeps
			// its sign, and the cast to short gives -32768..32767.
			int sample = (short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8));
			// Clipped to the 16-bit range: a sample of 20000 at 200% would be 40000 and becomes
			// 32767.
			sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample * mMicVolume / 100));
			buffer[i] = (byte) sample;
			buffer[i + 1] = (byte) (sample >> 8);
			sum += (double) sample * sample;
		}
		// The RMS is taken over the scaled samples; max(1, …) avoids dividing by zero for an empty
		// chunk.
		return (int) Math.sqrt(sum / Math.max(1, length / 2));
	}

	private void send(byte[] audio) {
		mHandler.sendMessage(mHandler.obtainMessage(SENDING));
		// Milliseconds since boot, truncated to int to fit arg1 and arg2; their difference is the
		// recognition time.
		int sent = (int) SystemClock.elapsedRealtime();
		try {
			HttpURLConnection c = open();
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "audio/L16; rate=" + SAMPLE_RATE + "; channels=1");
			// A fixed length sends Content-Length and streams the body without buffering it again.
			c.setFixedLengthStreamingMode(audio.length);
			OutputStream out = c.getOutputStream();
			out.write(audio);
			out.close();
			int code = c.getResponseCode();
			String answer = read(c, code);
			c.disconnect();
			// Cleared so that a later release() does not disconnect a finished connection.
			mConnection = null;
			int answered = (int) SystemClock.elapsedRealtime();
			if (code == HttpURLConnection.HTTP_OK) {
				mHandler.sendMessage(mHandler.obtainMessage(RECOGNITION_TIME, sent, answered));
				mHandler.sendMessage(mHandler.obtainMessage(RECOGNITION_RESULT, answer));
			} else {
				mHandler.sendMessage(mHandler.obtainMessage(RECOGNITION_FAILED,
						answer.length() > 0 ? answer : "HTTP " + code));
			}
		} catch (IOException e) {
			mConnection = null;
			mHandler.sendMessage(mHandler.obtainMessage(RECOGNITION_FAILED, e.toString()));
		}
	}

	/** A connection to the record URL with this recognizer's id, language and grammar as parameters. */
	private HttpURLConnection open() throws IOException {
		// A non-empty target language wins over the language given at construction.
		String language = (mTargetLanguage != null && mTargetLanguage.length() > 0) ? mTargetLanguage : mLanguage;
		String url = mRecordUrl.toString();
		// Parameters join with "&" when the record URL already has a query, otherwise with "?";
		// each value is URL-encoded as UTF-8.
		url += (url.contains("?") ? "&" : "?") + "id=" + URLEncoder.encode(String.valueOf(mQasarId), "UTF-8")
				+ "&lang=" + URLEncoder.encode(String.valueOf(language), "UTF-8")
				+ "&grammar=" + URLEncoder.encode(String.valueOf(mGrammar), "UTF-8");
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Timeouts end as an IOException, reported as unreachable by the probe and as a failed
		// recognition by send().
		c.setConnectTimeout(10000);
		c.setReadTimeout(30000);
		mConnection = c;
		return c;
	}

	private static String read(HttpURLConnection c, int code) throws IOException {
		// For 4xx and 5xx codes getInputStream throws, so the body is read from the error stream
		// instead, which may be null.
		InputStream in = (code >= 400) ? c.getErrorStream() : c.getInputStream();
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}

	private static int readFully(InputStream in, byte[] buffer) throws IOException {
		int total = 0;
		// InputStream.read may return fewer bytes than asked, so reading repeats until the buffer
		// is full; a short count means the stream ended, and 0 means it ended with nothing read.
		while (total < buffer.length) {
			int n = in.read(buffer, total, buffer.length - total);
			if (n < 0) {
				break;
			}
			total += n;
		}
		return total;
	}
}
