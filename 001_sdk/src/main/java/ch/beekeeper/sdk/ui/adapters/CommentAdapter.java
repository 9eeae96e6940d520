/*
 * Backs a list of comments, one row per Comment. getView inflates the row layout only when no
 * recycled view is passed in, hands the content to the subclass through setupItemView, then loads
 * a round avatar through Backend. The avatar is made clickable only when the comment has a
 * profile. Rows themselves stay disabled, so only the avatar (and whatever the subclass wires)
 * reacts to taps.
 */
package ch.beekeeper.sdk.ui.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import ch.beekeeper.sdk.core.listeners.OnAvatarClickListener;
import ch.beekeeper.sdk.core.model.Comment;
import ch.beekeeper.sdk.core.network.Backend;

import java.util.ArrayList;

public abstract class CommentAdapter extends ArrayAdapter<Comment> {

    Backend backend;

    private int layoutResource;

    private int avatarResourceId;

    /**
     * -1 means no row is expanded, since list positions start at 0; clear resets it to this value
     * before the data is dropped.
     */
    private int expandedPosition = -1;

    private OnAvatarClickListener avatarListener;

    public CommentAdapter(Context context, int layout_resource, ArrayList<Comment> data, int avatar_resource_id, Backend backend) {
        super(context, layout_resource, data);
        this.layoutResource = layout_resource;
        this.avatarResourceId = avatar_resource_id;
        this.backend = backend;
    }

    public void setOnAvatarClickListener(OnAvatarClickListener listener) {
        avatarListener = listener;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the comment ids, which is what getCommentFor compares against.
        return getItem(position).getId();
    }

    @Override
    public final View getView(int position, View convertView, final ViewGroup parent) {

        LayoutInflater layoutInflater;

        /* Inflate only if the view is not recycled */
        if (convertView == null) {
            layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(layoutResource, parent, false);
        }

        final Comment comment = getItem(position);

        // isExpanded is true only for the single row whose position equals expandedPosition.
        setupItemView(convertView, comment, (position == expandedPosition));

        ImageView avatar = (ImageView) convertView.findViewById(avatarResourceId);
        backend.getRoundAvatar(comment.getAvatar(), avatar);
        // Both branches are needed because convertView may be recycled: without clearing, a row
        // for a comment with no profile could keep the click listener of an earlier comment that
        // had one.
        if (!TextUtils.isEmpty(comment.getProfile())) {
            avatar.setClickable(true);
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (avatarListener != null) {
                        avatarListener.onAvatarClick(comment.getAvatar(), comment.getProfile());
                    }
                }
            });
        } else {
            avatar.setOnClickListener(null);
            avatar.setClickable(false);
        }

        // Together with isEnabled returning false, this keeps the row itself from taking clicks.
        convertView.setClickable(false);
        return convertView;
    }

    @Override
    public void clear() {
        expandedPosition = -1;
        super.clear();
    }

    /**
     * Implemented by sub classes to set up the content of the item view.
     * The avatar image and its click handling are set up by the adapter.
     */
    public abstract void setupItemView(View view, Comment object, boolean isExpanded);

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * Linear scan over all rows comparing each long row id with the int id; returns the first
     * match, or null when no comment has that id or the adapter is empty.
     */
    public Comment getCommentFor(int commentId) {

        for(int i = 0; i < getCount(); i++) {
            long itemId = getItemId(i);
            if(itemId == commentId) {
                return getItem(i);
            }
        }
        return null;
    }
}
