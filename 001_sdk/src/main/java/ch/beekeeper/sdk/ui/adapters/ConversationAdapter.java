/*
 * Shows conversations as an endless list that pages in more entries at its end. Row content is
 * left to the subclass through setupItemView, while the adapter sets the round avatar and its
 * click handling the same way the comment list does. loadMore asks Backend for the next page; the
 * answer arrives later as an Otto event, which onEventRequestFinished turns into doneLoadMore on
 * success or loadMoreError on failure. The adapter must therefore be registered on the bus for a
 * page request to ever complete. The error row's retry button calls retryError, which starts the
 * request again.
 */
package ch.beekeeper.sdk.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ch.beekeeper.sdk.core.listeners.OnAvatarClickListener;
import ch.beekeeper.sdk.core.model.Conversation;
import ch.beekeeper.sdk.core.network.Backend;
import ch.beekeeper.sdk.core.network.RequestType;
import ch.beekeeper.sdk.core.network.event.EventRequestFinished;
import ch.beekeeper.sdk.core.utils.ErrorUtils;
import ch.beekeeper.sdk.ui.R;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public abstract class ConversationAdapter extends EndlessScrollAdapter<Conversation> {

    private OnAvatarClickListener avatarListener;
    private int loadingViewResource, errorViewResource, errorTextViewId, errorRetryView;

    Backend backend;

    public ConversationAdapter(Context context, int layout_resource, ArrayList<Conversation> data, int loading_view_resource, int error_view_resource, int error_text_view_id, int error_retry_view, Backend backend) {
        // true selects appending at the end, so the loading row is the last row and loadMore
        // receives the last conversation.
        super(context, layout_resource, data, true);

        this.loadingViewResource = loading_view_resource;
        this.errorViewResource = error_view_resource;
        this.errorTextViewId = error_text_view_id;
        this.errorRetryView = error_retry_view;
        this.backend = backend;
    }

    public void setOnAvatarClickListener(OnAvatarClickListener listener) {
        avatarListener = listener;
    }

    @Override
    public long getItemId(int position) {
        // The trailing loading or error row is not enabled and gets id 0. Example: 5 conversations
        // with more data pending give 6 rows, and position 5 returns 0.
        return isEnabled(position) ? getItem(position).getId() : 0L;
    }

    @Override
    public View getItemView(final Conversation conversation, int position, View convertView, final ViewGroup parent) {

        LayoutInflater layoutInflater;

        /* Inflate only if the view is not recycled */
        if (convertView == null) {
            layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The row layout is fixed here; layout_resource only reaches the ArrayAdapter
            // constructor.
            convertView = layoutInflater.inflate(R.layout.beekeeper_conversation, parent, false);
        }

        setupItemView(convertView, conversation);

        ImageView avatar = (ImageView) convertView.findViewById(R.id.beekeeper_settings_avatar);
        backend.getRoundAvatar(conversation.getAvatar(), avatar);
        // The listener is cleared in the else branch because a recycled row may still hold the
        // handler of a conversation that had a profile.
        if (!TextUtils.isEmpty(conversation.getProfile())) {
            avatar.setClickable(true);
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (avatarListener != null) {
                        avatarListener.onAvatarClick(conversation.getAvatar(), conversation.getProfile());
                    }
                }
            });
        } else {
            avatar.setOnClickListener(null);
            avatar.setClickable(false);
        }

        return convertView;
    }

    /**
     * Implemented by sub classes to set up the content of the item view.
     * The avatar image and its click handling are set up by the adapter.
     */
    public abstract void setupItemView(View view, Conversation object);

    @Override
    public View getLoadingView(ViewGroup parent) {
        // A fresh view is inflated on each call; the base class gives this row
        // IGNORE_ITEM_VIEW_TYPE, so it is never passed back as a recycled view.
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return layoutInflater.inflate(loadingViewResource, parent, false);
    }

    @Override
    public View getErrorView(Exception exception, ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The error row shows the text from ErrorUtils for the failed request; retryError only
        // restarts loading while the base adapter is in its error state.
        View errorView = layoutInflater.inflate(errorViewResource, parent, false);
        ((TextView) errorView.findViewById(errorTextViewId)).setText(ErrorUtils.getErrorMessage(exception));
        errorView.findViewById(errorRetryView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryError();
            }
        });
        return errorView;
    }

    @Override
    public void loadMore(Conversation lastItem) {
        // Requests a page of 10 conversations, using the modification value of the last shown
        // conversation as the paging point.
        backend.getConversationsWith(10, lastItem.getModified());
    }

    /**
     * The Otto bus delivers this only while the adapter is registered on it. Only the paged
     * conversation loads are taken; a success response is cast to Conversation[].
     */
    @Subscribe
    public void onEventRequestFinished(EventRequestFinished event) {
        // Other request types on the same bus are ignored so that they do not end or fail the
        // pending page load.
        if (event.getType() != RequestType.GET_LIMITED_CONVERSATIONS) {
            return;
        }
        if (event.isSuccess()) {
            doneLoadMore((Conversation[]) event.getResponse());
        } else {
            loadMoreError(event.getError());
        }
    }
}
