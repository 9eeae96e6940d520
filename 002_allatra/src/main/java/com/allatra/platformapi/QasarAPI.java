/*
 * Connects a WebView's JavaScript to a Recorder speech recognizer. JSON calls from the page
 * configure the shared recorder and start or stop it, and Recorder events come back through
 * mHandler as javascript: URLs calling NativeBridge.resultForCallback with callback ids the page
 * supplied. init must run first: it creates the static sRecorderInstance, and every other call
 * skips its recorder work while that is null. startRecognizing stores the callback ids and then
 * runs the recorder on a new thread. Results arrive as Handler messages on the thread that created
 * this object.
 */
package com.allatra.platformapi;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebView;

import com.allatra.qasar.Recorder;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class QasarAPI {

	private Context mContext;
	private final static boolean TEST_CONNECTION_ERROR = false;
	private final static boolean TEST_NO_SERVER_RESPONSE = false;
	private static final boolean TEST_SERVER_ERROR = false;
	/**
	 * Static, so every instance shares one recorder and the static isRecording and RecStop can
	 * reach it.
	 */
	private static Recorder sRecorderInstance = null;

	/**
	 * Replaced with SystemClock.elapsedRealtime() at each new start.
	 */
	public static long mSessionId = 12345678;
	private Thread mRecorderTh = null;
	/**
	 * Latest value given to SetMicTimeOut; it reaches the recorder only if one exists at that
	 * moment.
	 */
	private int mMicTimeOut = 1200;
	private URL recordUrl = null;
	private URL playUrl = null;
	/**
	 * Default volume used when init's JSON has no "volume".
	 */
	private int mMicVolume = 100;
	private int mVolume;
	private int initCallback;
	private int progressCallback;
	private int volumeCallback;
	private int infoCallback;
	private int finishCallback;
	private WebView mWebView;

	
	public QasarAPI(Context context, WebView webView, Handler handler) {
		mWebView = webView;
		mContext = context;
	}
	
	public void closeSocket() {
		if (sRecorderInstance != null) {
			sRecorderInstance.release();
		}
	}

    /**
     * Created with the no-argument constructor, so it runs on the Looper of the thread that builds
     * this object and can safely call mWebView.
     */
    private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what != Recorder.VOLUME) {
				Log.v("Allatra", "handleMessage " + msg.what);
			}

			String url;
			String errorStr;
			
			switch (msg.what) {
			case Recorder.SERVER_READY:
				mWebView.loadUrl("javascript:NativeBridge.resultForCallback(" + initCallback + ",[0])");
				break;
			case Recorder.SERVER_UNREACHABLE:
			case Recorder.SERVER_ERROR:
				errorStr = (String)msg.obj;
				// Both failures go to initCallback with code 2 for SERVER_ERROR and 1 for
				// SERVER_UNREACHABLE. init's own parse and URL errors post SERVER_UNREACHABLE, so
				// the page sees code 1 for them too.
				int errorCode = (msg.what == Recorder.SERVER_ERROR) ? 2 : 1;
				String reset_url = String.format("javascript:NativeBridge.resultForCallback(%s,[%d,%s ])", initCallback, errorCode, JSONObject.quote(errorStr));
				mWebView.loadUrl(reset_url);
				break;
			case Recorder.VOLUME:
				recognize_volume_callback();
				break;

			case Recorder.RECOGNITION_FAILED:
				errorStr = (String)msg.obj;
				// A failure goes to finishCallback as a one-row array: "#failed#", the quoted
				// message, then fixed string fields.
				String error = "[[\"#failed#\"," + JSONObject.quote(errorStr) + ",\"0\",\"0\",\"0\",\"0\",\"0\",\"1\"]]";
	    		String err_url = "javascript:NativeBridge.resultForCallback(" + finishCallback + ",[" + error + "])";
	    		Log.v("Allatra", "web command:" + err_url);
	    		mWebView.loadUrl(err_url);
	    		StopRecorder();
				break;
			case Recorder.SENDING:
				Log.v("Allatra", "Sending audio");
				mWebView.loadUrl("javascript:NativeBridge.resultForCallback(" + progressCallback + ",[\"QASAR_RECOGNIZING\"])");
				break;
			case Recorder.RECOGNITION_RESULT:
				String response = (String)msg.obj;
				// toScriptValue keeps JSON arrays or objects as script literals and quotes
				// anything else.
				url = "javascript:NativeBridge.resultForCallback(" + finishCallback + ",[" + toScriptValue(response) + "])";
				Log.v("Allatra", "web command:" + url);
				mWebView.loadUrl(url);
				StopRecorder();
				break;
			case Recorder.RECOGNITION_TIME:
				// For example, arg1 1000 and arg2 1450 report 450 to infoCallback.
				int timeOffset = msg.arg2 - msg.arg1; //calculate offset time

				String jscrpt = String.format("javascript:NativeBridge.resultForCallback(%d,[%d])", infoCallback, timeOffset);
				Log.d("Allatra", jscrpt);
				mWebView.loadUrl(jscrpt);
				break;				
			}
		}
	};
	
	/**
	 * Returns text that can be placed inside the script call. Text that parses as a JSON object or
	 * array is re-serialized as is; other text is quoted as a string, so "[[\"a\"]]" stays an
	 * array while "hello" and even "42" become "\"hello\"" and "\"42\"". null gives the literal
	 * null.
	 */
	private static String toScriptValue(String text) {
		if (text == null) {
			return "null";
		}
		try {
			Object value = new JSONTokener(text).nextValue();
			if (value instanceof JSONObject || value instanceof JSONArray) {
				return value.toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return JSONObject.quote(text);
	}

	public void init(String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			String qasarId = jsonObj.optString("qasarId");
			String qasarHost = jsonObj.optString("qasarHost");
			String qasarURL = jsonObj.optString("qasarURL");
			String language = jsonObj.optString("language");
			mVolume = jsonObj.optInt("volume", mMicVolume);
			initCallback = jsonObj.optInt("resultCallback");
			
			try {
				Log.v("Allatra", "Init");
				URI uri = new URI("http://" + qasarHost);
				recordUrl = uri.toURL();
				Log.v("Allatra", "RecordUrl: " + recordUrl);
				
				sRecorderInstance = new Recorder(mContext, mHandler, qasarId, recordUrl, language);
				
				// The volume from init is applied at once; startScan applies mVolume again at each
				// start.
				sRecorderInstance.setMicVolume(mVolume);
				
			} catch (URISyntaxException e) {
				e.printStackTrace();
				mHandler.sendMessage(mHandler.obtainMessage(Recorder.SERVER_UNREACHABLE, e.toString()));
				return;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				mHandler.sendMessage(mHandler.obtainMessage(Recorder.SERVER_UNREACHABLE, e.toString()));
				return;
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			mHandler.sendMessage(mHandler.obtainMessage(Recorder.SERVER_UNREACHABLE, e.toString()));
		}
	}

	
	public void setRecognizingTimeOut(String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			// A missing "timeout" becomes 0 through optInt.
			int timeout = jsonObj.optInt("timeout");
			SetMicTimeOut(timeout);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	public void setGrammar(String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			String grammar = jsonObj.optString("grammar");
			int trailtimeout = jsonObj.optInt("trailtimeout");
			if(sRecorderInstance != null)
			{
				sRecorderInstance.setRecGrammar(grammar);

			}
			// trailtimeout is stored as the mic timeout even when no recorder exists yet.
			SetMicTimeOut(trailtimeout);		
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	public void setMasterVolume(String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			// A missing "volume" becomes 0; the value is kept and reapplied by startScan.
			mVolume = jsonObj.optInt("volume");
			if(sRecorderInstance != null)
				sRecorderInstance.setMicVolume(mVolume);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setTestParams(String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			int bufferSize = jsonObj.optInt("bufferSize");
			boolean manualStop = jsonObj.optBoolean("manualStop");
			String fileURL = jsonObj.optString("fileURL");
			String language = jsonObj.optString("language");

			if(sRecorderInstance != null)
			{
				sRecorderInstance.setBufferSize(bufferSize);
				sRecorderInstance.setManualStop(manualStop);
				sRecorderInstance.setFileURL(fileURL);
				sRecorderInstance.setTargetLanguage(language);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void startRecognizing(String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			
			// Ids are stored before starting, so every Handler message from this session uses
			// them; missing ids become 0.
			progressCallback = jsonObj.optInt("progressCallback");
			volumeCallback = jsonObj.optInt("volumeCallback");
			finishCallback = jsonObj.optInt("finishCallback");
			infoCallback = jsonObj.optInt("infoCallback");	
			
			startVoice();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	
	/**
	 * Both stops go to the recorder and differ only in the flag: false here, true in
	 * stopAndSendToASR.
	 */
	public void stopRecognizing() {
		RecStop(false);
	}

	
	public void stopAndSendToASR() {
		RecStop(true);
	}

	private void recognize_volume_callback() {
		int volume = 0;
		if(sRecorderInstance != null && sRecorderInstance.isRecording()) {
			// 0 is reported whenever the recorder is missing or not recording.
			volume = sRecorderInstance.volume;
		}
		
		Log.d("Allatra", "javascript:NativeBridge.resultForCallback(" + volumeCallback + ",[" + (volume / 100) + "])");
		// Integer division: a raw volume of 4570 gives 45, and anything below 100 gives 0.
		mWebView.loadUrl("javascript:NativeBridge.resultForCallback(" + volumeCallback + ",[" + (volume / 100) + "])");
	}

	/**
	 * Only clears the thread reference; the recorder itself is not told to stop here.
	 */
	private void StopRecorder() {
		if (sRecorderInstance != null) {
            mRecorderTh = null;
		}
	}

	private void startVoice() {
		// A repeated start during a session is ignored, so the session id and thread stay
		// unchanged.
		if (isRecording()) {
			// if already in recording state, return directly
			Log.d("Allatra", "startVoice: already in recording state ");
			return;
		}

		mSessionId = SystemClock.elapsedRealtime();

		startScan();
	}

	public static boolean isRecording() {
		boolean bRecording = false;

		if (sRecorderInstance != null)
			bRecording = sRecorderInstance.isRecording();

		return bRecording;
	}

	private void startScan() {
		if (sRecorderInstance != null) {
			// Marked recording before the thread starts, so isRecording is already true and a
			// second startVoice returns early.
			sRecorderInstance.setRecording(true);

			sRecorderInstance.setMicVolume(mVolume);
			mRecorderTh = new Thread(sRecorderInstance);
			mRecorderTh.start();
			Log.v("Allatra", "start recorder thread");
		}
	}

	public void SetMicTimeOut(int micTimeOut) {
		Log.v("Allatra", "setMicTimeOut: " + micTimeOut);
		mMicTimeOut = micTimeOut;

		if (sRecorderInstance != null)
			sRecorderInstance.setMicTimeOut(mMicTimeOut);
	}

	public static void RecStop(boolean bRecognize) {
		if (sRecorderInstance != null) {
			sRecorderInstance.RecStop(bRecognize);
		}
	}

}
