/*
 * Renders a chat conversation as a paged list of message bubbles, loading older messages in
 * batches of 10 as the user scrolls. Own messages and others' messages inflate different layouts,
 * so the two view types keep convertView reuse to the matching layout. A date header appears when
 * a message starts a new time group. An avatar appears only on the last message of a run by the
 * same sender. Paging goes through the backend and returns through onEventRequestFinished, which
 * trims the overlapping message before handing the batch to doneLoadMore. Errors are reported
 * through loadMoreError, and the error row's retry button calls retryError.
 */
package ch.beekeeper.sdk.ui.adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ch.beekeeper.sdk.core.config.BeekeeperColors;
import ch.beekeeper.sdk.core.listeners.OnAvatarClickListener;
import ch.beekeeper.sdk.core.model.Message;
import ch.beekeeper.sdk.core.network.Backend;
import ch.beekeeper.sdk.core.network.event.EventRequestFinished;
import ch.beekeeper.sdk.core.utils.ErrorUtils;
import ch.beekeeper.sdk.ui.BeekeeperBoard;
import ch.beekeeper.sdk.ui.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MessagesAdapter extends EndlessScrollAdapter<Message> {
	private int conversationId;
	private OnAvatarClickListener avatarListener;

	Backend backend;

	private static class ViewHolder {
		View bubble;
		TextView text;
		TextView time;
		ImageView avatar;
	}

	public MessagesAdapter(Context context, int conversationId, ArrayList<Message> data, Backend backend) {
		super(context, R.layout.beekeeper_message_own, data, false);
		this.conversationId = conversationId;
		this.backend = backend;
	}

	@Override
	public View getItemView(final Message message, int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// generate viewholder if necessary
		if (convertView == null) {
			holder = new ViewHolder();

			// Own messages get their bubble tinted with the main color at alpha 64 of 255. This is
			// done only at inflation, because a reused view of type 0 already carries the tint.
			if (message.isSent_by_user()) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.beekeeper_message_own, parent, false);

				holder.bubble = convertView.findViewById(R.id.beekeeper_message_bubble);

				// color message background
				GradientDrawable drawable = (GradientDrawable) holder.bubble.getBackground();
				BeekeeperColors colors = BeekeeperBoard.getBeekeeperFragment().getColors();
				drawable.setColor(colors.getMainOnWhite());
				holder.bubble.getBackground().setAlpha(64);
			} else {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.beekeeper_message_other, parent, false);
			}

			holder.text = (TextView) convertView.findViewById(R.id.beekeeper_message_text);
			holder.time = (TextView) convertView.findViewById(R.id.beekeeper_message_date);
			holder.avatar = (ImageView) convertView.findViewById(R.id.beekeeper_message_avatar);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// set text
		holder.text.setText(message.getText());

		// set date
		if (position == (hasMoreData() ? 1 : 0) || !sameDate(message.getCreated(), getItem(position - 1).getCreated())) {
			holder.time.setVisibility(View.VISIBLE);
			holder.time.setText(getDateString(message.getCreated()));
		} else
			holder.time.setVisibility(View.GONE);

		// set avatar
		if (position < getCount() - 1 && getItem(position + 1).isSent_by_user() == message.isSent_by_user()) {
			holder.avatar.setVisibility(View.INVISIBLE);
		} else {
			holder.avatar.setVisibility(View.VISIBLE);
			backend.getRoundAvatar(message.getAvatar(), holder.avatar);
			if (!TextUtils.isEmpty(message.getProfile())) {
				holder.avatar.setClickable(true);
				holder.avatar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener is read at click time, so setOnAvatarClickListener may be
						// called after the rows are bound.
						if (avatarListener != null) {
							avatarListener.onAvatarClick(message.getAvatar(), message.getProfile());
						}
					}
				});
			} else {
				// This branch clears the listener and clickability, so a recycled row cannot open
				// a previous sender's profile.
				holder.avatar.setOnClickListener(null);
				holder.avatar.setClickable(false);
			}
		}

		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		// Rows that are not enabled, such as the loading or error row, fall back to the parent's
		// type. Message rows map to 0 for own and 1 for others.
		if (!isEnabled(position))
			return super.getItemViewType(position);
		return getItem(position).isSent_by_user() ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * The name is loose: two times 1 hour 59 minutes apart count as the same, even across
	 * midnight. Times exactly 7,200,000 ms apart do not.
	 */
	private boolean sameDate(Date date1, Date date2) {
		// check whether the difference between the two dates is less than 2
		// hours
		return Math.abs(date1.getTime() - date2.getTime()) < 2 * 3600 * 1000;
	}

	/**
	 * Returns the day name (today, yesterday or weekday) and the time for
	 * dates within the last week, otherwise the full date and the time
	 */
	private String getDateString(Date date) {
		Calendar msg_date = Calendar.getInstance();
		msg_date.setTime(date);

		Calendar day = Calendar.getInstance();

		// check whether this is a message from within the last week
		DateFormat timeFormat = null;
		String dateString = "";
		// Walks back from today over 7 days. A match at i = 0 gives today, i = 1 gives yesterday,
		// and i = 2 to 6 gives the weekday name. For example, a message from 3 days ago gets its
		// weekday name plus the time. At most one day can match, so the loop needs no break.
		for (int i = 0; i < 7; i++) {
			if (day.get(Calendar.DAY_OF_YEAR) == msg_date.get(Calendar.DAY_OF_YEAR) && day.get(Calendar.YEAR) == msg_date.get(Calendar.YEAR)) {
				// generate appropriate date string
				switch (i) {
				case 0:
					dateString = getContext().getString(R.string.label_today);
					break;
				case 1:
					dateString = getContext().getString(R.string.label_yesterday);
					break;
				default:
					dateString = new SimpleDateFormat("EEEE", Locale.getDefault()).format(date);
				}
				timeFormat = android.text.format.DateFormat.getTimeFormat(getContext());

			}
			// go one day back
			day.add(Calendar.DATE, -1);
		}

		// no day from within the last week
		if (timeFormat == null) {
			// A timeFormat still null means no day in the last 7 matched, for example a message 8
			// days old or a future date. It gets the medium date plus the time.
			DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(getContext());
			return dateFormat.format(date) + " " + android.text.format.DateFormat.getTimeFormat(getContext()).format(date);
		} else
			return dateString + " " + timeFormat.format(date);
	}

	public void setOnAvatarClickListener(OnAvatarClickListener avatarListener) {
		this.avatarListener = avatarListener;
	}

	@Override
	public View getLoadingView(ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(R.layout.beekeeper_loading_list_item, parent, false);
	}

	@Override
	public View getErrorView(Exception e, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View errorView = inflater.inflate(R.layout.beekeeper_loadingerror_list_item, parent, false);

		((TextView) errorView.findViewById(R.id.loading_failed_text)).setText(ErrorUtils.getErrorMessage(e));

		// register for click events on the retry button
		errorView.findViewById(R.id.loading_failed_retry).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				retryError();
			}
		});

		return errorView;
	}

	@Override
	public void loadMore(Message lastItem) {
		// The request starts at the oldest loaded message's creation time. That boundary message
		// comes back again and is removed in onEventRequestFinished.
		backend.getLimitedMessagesFor(conversationId, 10, lastItem.getCreated());
	}

	@Override
	public long getItemId(int position) {
		// Non-message rows report id 0.
		return isEnabled(position) ? getItem(position).getId() : 0l;
	}

	@Override
	protected boolean hasMoreData() {
		// A conversation id of -1 turns paging off, whatever the parent reports.
		return conversationId != -1 && super.hasMoreData();
	}

	/**
	 * Called when REST requests finish. Passes the loaded messages on or
	 * reports the error.
	 * 
	 * @param event
	 *            Results of the REST request
	 */
	public void onEventRequestFinished(EventRequestFinished event) {
		if (event.isSuccess()) {
			Message[] data = (Message[]) event.getResponse();

			// as the requested data includes the last chat line of the
			// previous
			// request, we cut the first line of the array
			if (data != null && data.length > 0) {
				// Drops index 0, the repeated boundary message. For example, 10 returned messages
				// become 9 new ones. A null or empty response is passed on unchanged.
				Message[] tmpData = new Message[data.length - 1];
				System.arraycopy(data, 1, tmpData, 0, data.length - 1);
				data = tmpData;
			}
			doneLoadMore(data);
		} else {
			loadMoreError(event.getError());
		}
	}
}
