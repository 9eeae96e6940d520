/*
 * Lists notifications with the sender's round avatar, the text, a relative time and an icon for
 * the notification kind. Unread items show a marker and render as selected. Read and unread rows
 * use the same layout but separate view types, so recycled views stay within their state. The
 * Backend field can be set through the constructor or by injection, and both feed the avatar
 * loading in getView.
 */
package ch.beekeeper.sdk.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.beekeeper.sdk.core.listeners.OnAvatarClickListener;
import ch.beekeeper.sdk.core.model.Notification;
import ch.beekeeper.sdk.core.network.Backend;
import ch.beekeeper.sdk.core.utils.StringUtils;
import ch.beekeeper.sdk.ui.R;

import java.util.ArrayList;

import javax.inject.Inject;

public class NotificationAdapter extends ArrayAdapter<Notification> {
	private OnAvatarClickListener avatarListener;

    @Inject
	Backend backend;

	private static class ViewHolder {
		private View marker;
		private ImageView avatar;
		private TextView title;
		private TextView time;
		private ImageView typeIcon;
	}

	public NotificationAdapter(Context context, int layout_resource, ArrayList<Notification> data, Backend backend) {
		super(context, layout_resource, data);
		this.backend = backend;
	}

	public void setOnAvatarClickListener(OnAvatarClickListener avatarListener) {
		this.avatarListener = avatarListener;
	}

	@Override
	public long getItemId(int position) {
		// Uses the notification's data id as the stable item id instead of the position.
		return getItem(position).getData_id();
	}

	@Override
	public int getItemViewType(int position) {
		// Unread items are type 0 and read items type 1. getViewTypeCount must stay at 2 to cover
		// both.
		return getItem(position).isUnread() ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final Notification notification = getItem(position);

		// generate viewholder if necessary
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.beekeeper_notification, parent, false);

			holder = new ViewHolder();
			holder.marker = convertView.findViewById(R.id.beekeeper_notification_marker);
			holder.avatar = (ImageView) convertView.findViewById(R.id.beekeeper_notification_avatar);
			holder.title = (TextView) convertView.findViewById(R.id.beekeeper_notification_title);
			holder.time = (TextView) convertView.findViewById(R.id.beekeeper_notification_time);
			holder.typeIcon = (ImageView) convertView.findViewById(R.id.beekeeper_notification_typeicon);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// set text
		holder.title.setText(notification.getText());
		holder.time.setText(getTimeString(notification.getCreated().getTime()));

		// Both like types share the like icon and both comment types share the comment icon. Any
		// other type, including ones added later, falls back to the post icon.
		if (notification.getNotification_type() == Notification.NotificationType.liked_your_post || notification.getNotification_type() == Notification.NotificationType.liked_your_comment)
			holder.typeIcon.setImageResource(R.drawable.beekeeper_ic_like);
		else if (notification.getNotification_type() == Notification.NotificationType.also_commented_on_post || notification.getNotification_type() == Notification.NotificationType.commented_on_your_post)
			holder.typeIcon.setImageResource(R.drawable.beekeeper_ic_comment);
		else
			holder.typeIcon.setImageResource(R.drawable.beekeeper_ic_post);

		// The marker and the selected state are set for both outcomes, so a recycled row never
		// keeps a stale unread look.
		if (notification.isUnread())
			holder.marker.setVisibility(View.VISIBLE);
		else
			holder.marker.setVisibility(View.GONE);

		// set avatar
		backend.getRoundAvatar(notification.getAvatar(), holder.avatar);
		convertView.setSelected(notification.isUnread());

		return convertView;
	}

	/**
	 * StringUtils.formatTimeSince returns text with unit placeholders, which are swapped for
	 * localized labels here. The "-" and "+" suffixes pick the singular or plural resource for
	 * minutes and hours.
	 */
	private String getTimeString(long date) {
		String time = StringUtils.formatTimeSince(date);
		time = time.replace("%s", getContext().getString(R.string.label_seconds));
		time = time.replace("%m-", getContext().getString(R.string.label_minute));
		time = time.replace("%m+", getContext().getString(R.string.label_minutes));
		time = time.replace("%h-", getContext().getString(R.string.label_hour));
		time = time.replace("%h+", getContext().getString(R.string.label_hours));
		time = time.replace("%d", getContext().getString(R.string.label_days));
		return time;
	}

}
