/*
 * Checks how the page's listener and alarm calls on javaBridge turn into broadcasts, scheduled
 * alarms and notifications, using Robolectric's shadow alarm and notification managers.
 * createAlarm schedules one weekly RTC_WAKEUP alarm for each entry in weekDays. A firing is
 * replayed by starting NotifyService with the intent saved in the alarm's PendingIntent. Push
 * messages and the registration id arrive as broadcasts. Every answer is read with lastUrl after
 * the main looper has run.
 */
package com.allatra.platformapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.allatra.PushNotificationManager;
import com.allatra.WIGActivity;
import com.allatra.service.NotifyService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;
import java.util.concurrent.FutureTask;

/** Push listeners of a page, and alarms: scheduled, listed, removed, and their notification when one fires. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsAndAlarmsTest {
	/**
	 * JUnit builds a new instance for each method, so each test starts from its own activity
	 * loaded from the empty local asset.
	 */
	private final Page page = Page.local(Page.EMPTY);

	/**
	 * Looked up again on each call; a removed alarm drops out of the list that getScheduledAlarms
	 * returns.
	 */
	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) page.activity.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void pushesReachTheListenersUntilRemoved() {
		// The returned id is what removeNotificationArriveListener needs later.
		int listener = page.js.setOnNotificationArriveListener("{callback:4}");
		page.activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "New lesson"));
		// The broadcast's message extra reaches callback 4 as an object with the same key.
		assertEquals("javascript:NativeBridge.resultForCallback(4, [{\"message\":\"New lesson\"}])", page.lastUrl());

		page.js.removeNotificationArriveListener("{listenerId:" + listener + "}");
		// Loads a known URL, so that any later callback would show up as a different lastUrl.
		page.webView.loadUrl("about:blank");
		page.activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Again"));
		assertEquals("about:blank", page.lastUrl());
	}

	/** Runs after every AsyncTask that the app started (they run one after another). */
	private static void awaitAsyncTasks() throws Exception {
		// A no-op task queued behind the others. SERIAL_EXECUTOR runs its tasks one at a time in
		// order, so get returns only after every earlier task has finished.
		FutureTask<Void> done = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(done);
		done.get();
	}

	@Test
	public void theGcmIdIsKeptForLaterPagesAndStarts() throws Exception {
		Application app = page.activity.getApplication();
		// Registration runs on an AsyncTask started with the activity, so it has to finish before
		// the started service can be checked.
		awaitAsyncTasks();
		assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(app).getNextStartedService().getAction());
		// Answers the registration with the id gcm-7 through the broadcast action NotificationAPI
		// listens for.
		page.activity.sendBroadcast(new Intent(NotificationAPI.ACTION_GCM_REGISTRATION).putExtra("registration_id", "gcm-7"));
		Page.idle();

		// A second page, built after the id arrived, gets the id as soon as it sets its listener,
		// so the id outlives the first page.
		Page later = Page.local(Page.EMPTY);
		later.js.setOnNotificationIdReceiveListener("{callback:3}");
		assertEquals("javascript:NativeBridge.resultForCallback(3, [{\"provider\":\"GCM\",\"id\":\"gcm-7\"}])",
				later.lastUrl());
		awaitAsyncTasks();
		// Clears the earlier REGISTER start, so the loop below sees only what register starts now.
		shadowOf(app).clearStartedServices();
		PushNotificationManager.register(app);
		awaitAsyncTasks();
		// Drains every started service; none of them may be a second REGISTER, since the id is
		// already known.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
			assertNotEquals("com.google.android.c2dm.intent.REGISTER", started.getAction());
		}
	}

	@Test
	public void alarmFiresItsNotificationAndOpeningItTellsThePage() throws Exception {
		page.js.setOnNotificationOpenListener("{callback:5}");
		// weekDays 1 and 3 give two alarms; callback 6 gets the whole alarm map keyed by id.
		page.js.createAlarm("{id:'a1',enabled:1,weekDays:['1','3'],hour:8,minute:30,title:'Chinese',message:'Lesson time',callback:6}");
		assertTrue(page.lastUrl().startsWith("javascript:NativeBridge.resultForCallback(6, [{\"a1\":{"));
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
		assertEquals(2, scheduled.size());
		assertEquals(AlarmManager.RTC_WAKEUP, scheduled.get(0).type);
		// 7 × 24 × 60 × 60 × 1000 = 604800000 ms, one week, so each day's alarm repeats weekly.
		assertEquals(7 * 24 * 60 * 60 * 1000L, scheduled.get(0).interval);

		// Hands the alarm's saved intent to NotifyService, as the system would when the alarm
		// fires.
		Intent fired = shadowOf(scheduled.get(0).operation).getSavedIntent();
		Robolectric.buildService(NotifyService.class, fired).create().startCommand(0, 1);
		ShadowNotificationManager notifications = shadowOf(
				(NotificationManager) page.activity.getSystemService(Context.NOTIFICATION_SERVICE));
		assertEquals(1, notifications.size());
		Notification shown = notifications.getAllNotifications().get(0);
		assertEquals("Chinese", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Lesson time", shown.extras.getString(Notification.EXTRA_TEXT));

		// The notification's content intent goes to NotifyService as well; this second start is
		// what calls the page and opens WIGActivity.
		Intent opened = shadowOf(shown.contentIntent).getSavedIntent();
		Robolectric.buildService(NotifyService.class, opened).create().startCommand(0, 2);
		String url = page.lastUrl();
		assertTrue(url, url.startsWith("javascript:NativeBridge.resultForCallback(5, [{"));
		// The text between the outer brackets is the alarm object, whose id has to be a1.
		assertEquals("a1", new JSONObject(url.substring(url.indexOf("[") + 1, url.lastIndexOf("]"))).getString("id"));
		Intent home = shadowOf(page.activity.getApplication()).getNextStartedActivity();
		assertEquals(WIGActivity.class.getName(), home.getComponent().getClassName());
	}

	@Test
	public void alarmsAreListedAndRemoved() {
		page.js.createAlarm("{id:'a1',enabled:1,weekDays:['0'],hour:7,minute:0,callback:1}");
		page.js.createAlarm("{id:'a2',enabled:1,weekDays:['2','4'],hour:19,minute:15,callback:1}");
		page.js.createAlarm("{id:'a3',enabled:0,weekDays:['5'],hour:6,minute:0,callback:1}");
		// a1 schedules one alarm, a2 two for its two days, and the disabled a3 none: three in all.
		assertEquals(3, alarms().getScheduledAlarms().size());

		// Removing a2 drops both of its alarms and leaves a1's one; the answer lists the remaining
		// alarms.
		page.js.removeAlarm("{id:'a2',callback:2}");
		String url = page.lastUrl();
		assertTrue(url, url.startsWith("javascript:NativeBridge.resultForCallback(2, [{") && !url.contains("a2"));
		assertEquals(1, alarms().getScheduledAlarms().size());

		page.js.getAllAlarms("{callback:3}");
		url = page.lastUrl();
		// a3 is still listed though nothing is scheduled for it, so the list is kept by id and not
		// by schedule.
		assertTrue(url, url.contains("\"a1\"") && url.contains("\"a3\"") && !url.contains("\"a2\""));

		page.js.removeAllAlarms("{callback:4}");
		assertEquals("javascript:NativeBridge.resultForCallback(4, [{}])", page.lastUrl());
		// After removeAllAlarms the answer is an empty map and no alarm is left scheduled.
		assertNull(alarms().peekNextScheduledAlarm());

		// An intent for an alarm that no longer exists, as if it fired late; NotifyService has to
		// show nothing for it.
		Intent late = new Intent(page.activity, NotifyService.class).putExtra("alarmId", "a1").putExtra("requestCode", 1);
		Robolectric.buildService(NotifyService.class, late).create().startCommand(0, 1);
		assertEquals(0, shadowOf((NotificationManager) page.activity.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void changingAnAlarmReplacesItsSchedule() {
		page.js.createAlarm("{id:'a1',enabled:1,weekDays:['1','3'],hour:8,minute:30,callback:1}");
		// Creating again with the same id replaces the first alarm; the new one is disabled, so
		// nothing stays scheduled.
		page.js.createAlarm("{id:'a1',enabled:0,weekDays:['1','3'],hour:8,minute:30,callback:2}");
		assertNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void resettingAlarmsKeepsTheirRequestCodes() {
		page.js.createAlarm("{id:'a1',enabled:1,weekDays:['2'],hour:7,minute:0,callback:1}");
		// resetAllAlarms schedules the stored alarms again; removeAlarm below can only cancel that
		// new schedule if it carries the same request code.
		new AlarmAPI(page.activity, null).resetAllAlarms();
		assertEquals(1, alarms().getScheduledAlarms().size());
		page.js.removeAlarm("{id:'a1',callback:2}");
		assertNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void anAlarmCreatedAfterRemovingAllCarriesItsOwnId() {
		page.js.createAlarm("{id:'a1',enabled:1,weekDays:['2'],hour:7,minute:0,callback:1}");
		page.js.removeAllAlarms("{callback:2}");
		page.js.createAlarm("{id:'a2',enabled:1,weekDays:['2'],hour:9,minute:0,callback:3}");
		// The only alarm left is a2's, and its intent has to carry a2's id even if it reuses a
		// request code that removeAllAlarms freed.
		Intent fired = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();
		assertEquals("a2", fired.getStringExtra("alarmId"));
	}
}
