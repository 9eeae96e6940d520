/*
 * Keeps one shared Director that owns a list of action managers and drives them from a repeating
 * timer. The constructor registers manager id 0, and getActionManager creates and registers any
 * other id on demand. start() records the WebView and, on its first call only, schedules a tick
 * about every 33 ms. Each tick calls update with the elapsed seconds, and update forwards that
 * value to every registered manager in registration order.
 */
package com.allatra.director;

import android.os.Handler;
import android.webkit.WebView;

import com.allatra.platformapi.action.Action;
import com.allatra.platformapi.action.ActionManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Director {
	
	private static Director _instance = null;
	private boolean _isStarted = false;
	private ArrayList<ActionManager> _actionManagers = new ArrayList<ActionManager>();
	private WebView _webView;
	
	/**
	 * Because manager 0 is registered here, getActionManager(0) finds it without creating a new
	 * one.
	 */
	private Director() {
		//create default action manager
		registerActionManager(new ActionManager(0));
	}
	
	public static Director getInstance() {
		if(_instance == null)
			_instance = new Director();
		return _instance;
	}
	
	/**
	 * Searches by id and registers a new manager when none matches, so this never returns null.
	 */
	public final ActionManager getActionManager(int id) {
		ActionManager rtn = null;
		for(ActionManager mgr : _actionManagers) {
			if(mgr.getId() == id) {
				rtn = mgr;
				break;
			}
		}
		if(rtn == null)
			rtn = createAndRegisterActionManager(id);
		return rtn;
	}
	
	public final ActionManager createAndRegisterActionManager(int id) {
		ActionManager rtn = new ActionManager(id);
		registerActionManager(rtn);
		return rtn;
	}
	
	public final void unregisterActionManager(ActionManager mgr) {
		_actionManagers.remove(mgr);
	}
	
	public final WebView getWebView() {
		return _webView;
	}
	
	/**
	 * Managers are asked in registration order; the first non-null match wins, and null is
	 * returned when no manager has the tag.
	 */
	public final Action getActionByTag(int tag) {
		Action rtn = null;
		for(ActionManager mgr : _actionManagers) {
			rtn = mgr.getActionByTag(tag);
			if(rtn != null)
				break;
		}
		return rtn;
	}
	
	public final void start(WebView webView) {
		_webView = webView;
		
		// Later calls only replace the WebView and never schedule a second timer.
		if(!_isStarted) {
			// The Handler is tied to the calling thread's Looper, so update runs on that thread
			// rather than on the Timer thread.
			final Handler handler = new Handler();
			final Director director = this;
			Timer timer = new Timer();
			TimerTask task = new TimerTask() {
				long _lastUpdateTime = 0;			
				@Override
				public void run() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							long currTime = System.currentTimeMillis();
							long dt = 0;
							// The first tick passes dt 0. After that, ticks at 1000 and 1033 ms
							// give dt 33, which is passed as 0.033 seconds.
							if(_lastUpdateTime != 0)
								dt = currTime - _lastUpdateTime;
							
							_lastUpdateTime = currTime;
							
							director.update(dt / 1000.0f);							
						}
					});
				}
			};
			timer.schedule(task, 0, 33); // Scheduled to be 30fps (delay, period)
			_isStarted = true;
		}
    }
	
	public final void update(final float dt) {
		for(ActionManager mgr : _actionManagers) {
			mgr.update(dt);
		}
	}
	
	private final void registerActionManager(ActionManager mgr) {
		_actionManagers.add(mgr);
	}
}
