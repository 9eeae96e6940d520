/*
 * Turns an incoming push Intent into a system notification and tells registered listeners.
 * generateNotification reads data_type to pick one of two slots, messages or other notifications,
 * raises that slot's running count, appends the text in preferences, and shows up to six stored
 * lines in inbox style. It builds a tap Intent to the given activity carrying ids and a 'single'
 * flag, posts under the slot id, then calls every status listener. Conversation pushes also pass
 * the conversation id to message listeners. The two remove methods cancel a slot and reset its
 * stored count and text.
 */
package ch.beekeeper.sdk.ui.utils;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import ch.beekeeper.sdk.core.config.BeekeeperConfig;
import ch.beekeeper.sdk.core.listeners.PushNotificationNewMessageListener;
import ch.beekeeper.sdk.core.listeners.UpdateStatusListener;
import ch.beekeeper.sdk.core.model.Notification;
import ch.beekeeper.sdk.core.preferences.BeekeeperPreferences;
import ch.beekeeper.sdk.ui.R;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BeekeeperNotificationHelper {
    @Inject
    BeekeeperPreferences preferences;

    @Inject
    Context context;

    @Inject
    BeekeeperConfig beekeeperConfig;

    /**
     * Notification ids for the two slots, also used as PendingIntent request codes, so each slot
     * keeps its own tap intent.
     */
    private static final int MESSAGE_ID = 1;
    private static final int NOTIFICATION_ID = 2;

    /**
     * Plain lists with no locking; duplicates are allowed, so a listener registered twice is
     * called twice.
     */
    private List<PushNotificationNewMessageListener> messageListeners = new ArrayList<>();
    private List<UpdateStatusListener> statusListeners = new ArrayList<>();

    public void generateNotification(Context context, Class<? extends Activity> activity, Intent intent, Bitmap icon) {
        Intent appIntent = new Intent(context, activity);
        appIntent.setAction("ch.beekeeeper.action.notification");
        appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            appIntent.putExtra("data_type", intent.getStringExtra("data_type"));
            if (intent.hasExtra("post_id")) {
                // post_id arrives as a string and is passed on as an Integer; a non-numeric value
                // is caught and logged, and post_id is left off the tap intent.
                appIntent.putExtra("post_id", Integer.valueOf(intent.getStringExtra("post_id")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        int count = 0;
        String lines = intent.getStringExtra("text");

        String title = "";
        int id = 0;
        boolean theSame = true;

        // valueOf throws on a missing or unknown data_type, so nothing is posted; enum values not
        // listed fall to default and post with count 0, an empty title and id 0.
        switch (Notification.DataType.valueOf(intent.getStringExtra("data_type"))) {
            case conversation: // new message notification
                id = MESSAGE_ID;

                // Example: the third unread message gives count 3 and the title '3 ' plus the
                // config's plural text.
                count = preferences.incrementMessageCount();
                if (count == 1) {
                    title = beekeeperConfig.getNewMessage();
                } else {
                    title = count + " " + beekeeperConfig.getNewMessages();
                }
                // The returned text is what addLines splits on '|' into inbox lines.
                lines = preferences.appendMessageText(lines);
                theSame = addLines(lines, style, true);
                newMessage(Integer.valueOf(intent.getStringExtra("data_id")));
                break;
            case post: // new post notification
            case comment: // new comment notification
                id = NOTIFICATION_ID;

                count = preferences.incrementNotificationCount();
                if (count == 1) {
                    title = beekeeperConfig.getNewNotification();
                } else {
                    title = count + " " + beekeeperConfig.getNewNotifications();
                }

                lines = preferences.appendNotificationText(lines);
                // With false, the sender check is skipped and addLines returns false, so 'single'
                // then depends on the count alone.
                theSame = addLines(lines, style, false);
                break;
            default:
                break;
        }
        try {
            // single is true for the first item, or when every checked message line has the same
            // sender prefix.
            appIntent.putExtra("single", count == 1 || theSame);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // data_id is required: a missing or non-numeric value throws here, after the count and
        // stored text have already been updated.
        appIntent.putExtra("data_id", Integer.valueOf(intent.getStringExtra("data_id")));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setStyle(style)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setDefaults(android.app.Notification.DEFAULT_SOUND | android.app.Notification.DEFAULT_VIBRATE);
        // FLAG_UPDATE_CURRENT replaces the extras of the slot's earlier PendingIntent, so a tap
        // opens the latest push.
        builder.setContentIntent(PendingIntent.getActivity(context, id, appIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        builder.setTicker(title)
                .setContentTitle(title)
                .setContentText(intent.getStringExtra("text"));
        builder.setNumber(count)
                .setSmallIcon(R.drawable.beekeeper_ic_notification_small)
                .setLargeIcon(icon)
                .setColor(0xff000000)
                .setLights(context.getResources().getColor(R.color.beekeeper_main), 500, 2000);
        // Reusing the slot id replaces the previous notification instead of adding a new one.
        notificationManager.notify(id, builder.build());
        updateStatus();
    }

    /**
     * Splits into at most 7 pieces and shows at most six, bolding the text up to and including the
     * first ':'. While theSame holds, each line's prefix is compared with the previous one: 'Ann:
     * hi|Ann: ok' stays true, but 'Ann: hi|Bob: yo' returns false. A line with no ':' or with ':'
     * first is skipped by the check.
     */
    private boolean addLines(String lines, NotificationCompat.InboxStyle style, boolean theSame) {
        String previousName = "";
        String[] s = lines.split("\\|", 7);
        for (int i = 0, l = Math.min(6, s.length); i < l; i++) {
            String text = s[i];
            SpannableString sText = new SpannableString(text);
            int limit = text.indexOf(":");
            if (limit > 0) {
                if (theSame) {
                    if (!TextUtils.isEmpty(previousName)) {
                        theSame = previousName.equals(text.substring(0, limit));
                    }
                    previousName = text.substring(0, limit);
                }
                sText.setSpan(new StyleSpan(Typeface.BOLD), 0, limit + 1, 0);
            }
            style.addLine(sText);
        }
        return theSame;
    }

    public void registerNewMessageListener(PushNotificationNewMessageListener listener) {
        messageListeners.add(listener);
    }

    public void unregisterNewMessageListener(PushNotificationNewMessageListener listener) {
        messageListeners.remove(listener);
    }

    private void newMessage(int conversationId) {
        for (PushNotificationNewMessageListener listener : messageListeners) {
            listener.onNewMessage(conversationId);
        }
    }

    public void registerUpdateStatusListener(UpdateStatusListener listener) {
        statusListeners.add(listener);
    }

    public void unregisterUpdateStatusListener(UpdateStatusListener listener) {
        statusListeners.remove(listener);
    }

    private void updateStatus() {
        for (UpdateStatusListener listener : statusListeners) {
            listener.updateStatus();
        }
    }

    /**
     * Cancels only the notification slot and resets its stored count and text; the message slot is
     * untouched.
     */
    public void removeNotificationNotifications() {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        preferences.resetNotificationCountText();
    }

    public void removeMessageNotifications() {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(MESSAGE_ID);
        preferences.resetMessageCountText();
    }

}
