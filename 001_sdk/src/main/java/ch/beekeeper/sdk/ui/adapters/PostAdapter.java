/*
 * Shows posts as cards in a RecyclerView, while HeaderFooterAdapter does the header and footer
 * work through the getCount, getItemAt and item view holder hooks. The adapter keeps its own post
 * list. setData, appendData, insert, remove and replaceById change that list and then call
 * notifyDataSetChanged, and onBindItemViewHolder reads a post by position to fill a recycled
 * holder. Taps on the card, the comment area and the avatar go to the two listeners by adapter
 * position. A like tap calls the backend and flips the button at once; onEventRequestFinished, an
 * Otto subscriber, later copies the server's like state into the matching posts.
 */
package ch.beekeeper.sdk.ui.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v4.widget.Space;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ch.beekeeper.sdk.core.model.Post;
import ch.beekeeper.sdk.core.network.Backend;
import ch.beekeeper.sdk.core.network.RequestType;
import ch.beekeeper.sdk.core.network.event.EventRequestFinished;
import ch.beekeeper.sdk.core.utils.ErrorUtils;
import ch.beekeeper.sdk.core.utils.StringFormatter;
import ch.beekeeper.sdk.core.utils.StringUtils;
import ch.beekeeper.sdk.ui.BeekeeperBoard;
import ch.beekeeper.sdk.ui.R;
import ch.beekeeper.sdk.ui.adapters.clicklisteners.OnPositionClickListener;
import ch.beekeeper.sdk.ui.adapters.clicklisteners.OnPostClickListener;
import ch.beekeeper.sdk.ui.customviews.FlowLayout;
import ch.beekeeper.sdk.ui.customviews.GalleryView;
import ch.beekeeper.sdk.ui.customviews.PostGalleryAdapter;
import ch.beekeeper.sdk.ui.customviews.PostView;
import ch.beekeeper.sdk.ui.utils.IconFilter;
import ch.beekeeper.sdk.ui.utils.Mentions;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class PostAdapter extends HeaderFooterAdapter<Post> {

    private Context context;
    /**
     * Source for every lookup by position and by id, and the only list that the mutators below
     * change.
     */
    private ArrayList<Post> posts;
    private OnPostClickListener itemClickListener;
    private OnPositionClickListener avatarClickListener;
    /**
     * Passed to each holder's LabelAdapter on every bind, along with the post's stream id and
     * labels. It stays null when the four-argument constructor is used.
     */
    private String markLabel;
    /**
     * Loads avatars, feeds each PostGalleryAdapter, and sends the like and unlike requests.
     */
    private Backend backend;

    public PostAdapter(Context context, OnPostClickListener itemClickListener, OnPositionClickListener avatarClickListener, Backend backend) {
        this.posts = new ArrayList<>();
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.avatarClickListener = avatarClickListener;
        this.backend = backend;
    }

    /**
     * Same as the other constructor, but it also keeps markLabel so that label binding can use it.
     */
    public PostAdapter(Context context, OnPostClickListener itemClickListener, OnPositionClickListener avatarClickListener, String markLabel, Backend backend) {
        this(context, itemClickListener, avatarClickListener, backend);
        this.markLabel = markLabel;
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.beekeeper_stream_post, parent, false);
        return new ItemViewHolder(view, itemClickListener, avatarClickListener);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder h = (ItemViewHolder) holder;
        Post post = posts.get(position);

        backend.getRoundAvatar(post.getAvatar(), h.avatar);

        h.name.setText(post.getDisplay_name());
        String info = getTime(post.getCreated());
        // The match is exact and case-sensitive. Only the source strings twitter and facebook show
        // an icon, and any other source hides both icons.
        if (post.getSource().equals("twitter")) {
            h.twitter.setVisibility(View.VISIBLE);
            h.facebook.setVisibility(View.GONE);
        } else if (post.getSource().equals("facebook")) {
            h.twitter.setVisibility(View.GONE);
            h.facebook.setVisibility(View.VISIBLE);
        } else {
            h.twitter.setVisibility(View.GONE);
            h.facebook.setVisibility(View.GONE);
        }
        h.time.setText(info);

        if (TextUtils.isEmpty(post.getTitle())) {
            h.title.setVisibility(View.GONE);
        } else {
            h.title.setVisibility(View.VISIBLE);
            h.title.setText(post.getTitle());
        }

        if (TextUtils.isEmpty(post.getText())) {
            h.text.setVisibility(View.GONE);
        } else {
            h.text.setVisibility(View.VISIBLE);
            // Mentions.find builds the shown text from the raw text and the post's mention data.
            // The link colour comes from the board fragment's colour set.
            h.text.setText(Mentions.find(post.getText(), post.getMention_details(), post.getMentions()));
            h.text.setLinkTextColor(BeekeeperBoard.getBeekeeperFragment().getColors().getLink());
        }

        // A null or empty photo array hides both the gallery and its spacer. Otherwise the
        // holder's reused gallery adapter is refilled from this post and attached again.
        if (post.getPhotos() != null && post.getPhotos().length > 0) {
            h.photos.setVisibility(View.VISIBLE);
            h.photosSpace.setVisibility(View.VISIBLE);
            h.photoAdapter.addPhotos(post);
            h.photos.setAdapter(h.photoAdapter);
        } else {
            h.photos.setVisibility(View.GONE);
            h.photosSpace.setVisibility(View.GONE);
        }

        // add any labels to the FlowLayout
        h.labelAdapter.addLabels(post.getStreamid(), post.getLabels(), markLabel);
        h.labels.setAdapter(h.labelAdapter);

        // Builds the counter line across two TextViews. When comments exist, the bullet separator
        // is added to the end of the likes text. Example: 3 likes and 1 comment give counterLikes
        // "3 " + label_likes + separator and counterComments "1 " + label_comment. 0 likes and 2
        // comments give empty likes text with no separator, and "2 " + label_comments. Likes
        // always use the plural label.
        StringBuilder counterLikes = new StringBuilder();
        StringBuilder counterComments = new StringBuilder();
        if (post.getLike_count() > 0) {
            counterLikes.append(post.getLike_count());
            counterLikes.append(" ");
            counterLikes.append(context.getString(R.string.label_likes));
        }
        if (post.getComment_count() > 0) {
            if (counterLikes.length() != 0) {
                counterLikes.append("   " + "\u2022" + "   ");
            }
            counterComments.append(post.getComment_count());
            counterComments.append(" ");
            counterComments.append((post.getComment_count() == 1) ? context.getString(R.string.label_comment) : context.getString(R.string.label_comments));
        }
        if (counterLikes.length() > 0) {
            // The likes text goes through StringFormatter.generateHtml, while the comments text
            // below is set as plain text.
            h.likesCount.setText(StringFormatter.generateHtml(counterLikes.toString()));
            h.likesCount.setVisibility(View.VISIBLE);
        } else {
            h.likesCount.setVisibility(View.GONE);
        }
        // The outline icon is restored on every bind so a recycled holder loses the filled icon.
        // The icon turns filled only when there are comments and the post is unread.
        h.commentIcon.setImageResource(R.drawable.beekeeper_ic_comment);
        if (counterComments.length() > 0) {
            h.commentCount.setText(counterComments.toString());
            h.commentCount.setVisibility(View.VISIBLE);
            if (post.isUnread()) {
                h.commentIcon.setImageResource(R.drawable.beekeeper_ic_comment_filled);
            }
        } else {
            h.commentCount.setVisibility(View.GONE);
        }

        // The button shows the liked_by_user flag as it is stored in the list.
        // onEventRequestFinished updates that flag.
        setLiked(h.like, post.isLiked_by_user());
    }

    /**
     * Called once from each holder's constructor. It styles the gallery, starts it hidden, and
     * creates the holder's PostGalleryAdapter. Both elevations scale the card's elevation: the
     * gallery gets ten times it (setElevation needs API 21) and the adapter gets twice it. For
     * example, a card elevation of 2 gives 20 and 4.
     */
    private void createGallery(ItemViewHolder h) {
        int padding = context.getResources().getDimensionPixelSize(R.dimen.beekeeper_cell_padding);
        h.photos.setPadding(0, padding, 0, padding);
        h.photos.setOverScrollMode(View.OVER_SCROLL_NEVER);
        h.photos.setVerticalScrollBarEnabled(false);
        h.photos.setHorizontalScrollBarEnabled(false);
        h.photos.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            h.photos.setElevation(h.card.getCardElevation() * 10);
        }
        h.photoAdapter = new PostGalleryAdapter(context, backend, h.card.getCardElevation() * 2);
    }

    @Override
    public int getCount() {
        return posts.size();
    }

    @Override
    public Post getItemAt(int position) {
        return posts.get(position);
    }

    /**
     * Linear search by post id that returns the first match, or -1 when there is none. remove and
     * replaceById take -1 to mean the post is absent and then do nothing.
     */
    private int getIndexOfId(int id) {
        for (int i = 0; i < posts.size(); i++) {
            if (id == posts.get(i).getId()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    /**
     * Put data in the adapter. If the adapter already has data, clear it first.
     */
    public void setData(Post[] posts) {
        this.posts.clear();
        this.posts.addAll(Arrays.asList(posts));
        notifyDataSetChanged();
    }

    /**
     * Add data to the adapter.
     */
    public void appendData(Post[] posts) {
        this.posts.addAll(Arrays.asList(posts));
        notifyDataSetChanged();
    }

    /**
     * Insert a Post at a given position,
     */
    public void insert(Post post, int position) {
        // The position must be between 0 and the current size inclusive, or ArrayList throws
        // IndexOutOfBoundsException.
        posts.add(position, post);
        notifyDataSetChanged();
    }

    /**
     * Remove a single post from the adapter.
     */
    public void remove(Post post) {
        // Matching is by id, not by object identity, so a separately built copy of a post still
        // finds its entry.
        int index = getIndexOfId(post.getId());
        if (index >= 0) {
            posts.remove(index);
            notifyDataSetChanged();
        }
    }

    /**
     * Replace a single post from the adapter. The replacing post is determined by its post id.
     */
    public void replaceById(Post post) {
        int index = getIndexOfId(post.getId());
        if (index >= 0) {
            posts.set(index, post);
            notifyDataSetChanged();
        }
    }

    /**
     * Get the last item in the adapter.
     */
    public Post getLastItem() {
        return posts.isEmpty() ? null : posts.get(posts.size() - 1);
    }

    /**
     * Turns the creation time into relative text. formatTimeSince returns text with the unit
     * tokens %s, %m-, %m+, %h-, %h+ and %d, and each token is replaced by its string resource. The
     * forms ending in "-" take the singular label and the forms ending in "+" take the plural.
     */
    private String getTime(Date created) {
        String since = StringUtils.formatTimeSince(created.getTime());
        since = since.replace("%s", context.getString(R.string.label_seconds));
        since = since.replace("%m-", context.getString(R.string.label_minute));
        since = since.replace("%m+", context.getString(R.string.label_minutes));
        since = since.replace("%h-", context.getString(R.string.label_hour));
        since = since.replace("%h+", context.getString(R.string.label_hours));
        since = since.replace("%d", context.getString(R.string.label_days));
        return since;
    }

    /**
     * An inner, non-static class so it can use the adapter's context, backend, createGallery,
     * setLiked and getItem. It keeps per-holder label and gallery adapters that every bind reuses.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {

        private CardView card;
        private ImageView avatar;
        private TextView name;
        private ImageView twitter;
        private ImageView facebook;
        private TextView time;
        private TextView title;
        private TextView text;
        private GalleryView photos;
        private Space photosSpace;
        private FlowLayout labels;
        private View comment;
        private View like;
        private TextView commentCount;
        private TextView likesCount;
        private ImageView commentIcon;
        private LabelAdapter labelAdapter;
        private PostGalleryAdapter photoAdapter;

        public ItemViewHolder(View itemView, final OnPostClickListener itemClickListener, final OnPositionClickListener avatarClickListener) {
            super(itemView);
            card = (CardView) itemView.findViewById(R.id.beekeeper_stream_post);
            avatar = (ImageView) itemView.findViewById(R.id.beekeeper_stream_post_avatar);
            name = (TextView) itemView.findViewById(R.id.beekeeper_stream_post_user);
            time = (TextView) itemView.findViewById(R.id.beekeeper_stream_post_time);
            twitter = (ImageView) itemView.findViewById(R.id.twitter_stream_post_icon);
            facebook = (ImageView) itemView.findViewById(R.id.facebook_stream_post_icon);
            title = (TextView) itemView.findViewById(R.id.beekeeper_stream_post_title);
            text = (TextView) itemView.findViewById(R.id.beekeeper_stream_post_text);
            photos = (GalleryView) itemView.findViewById(R.id.beekeeper_stream_post_photos);
            photosSpace = (Space) itemView.findViewById(R.id.beekeeper_stream_post_photos_space);
            labels = (FlowLayout) itemView.findViewById(R.id.beekeeper_stream_post_labels);
            commentCount = (TextView) itemView.findViewById(R.id.beekeeper_stream_post_counter_comments);
            likesCount = (TextView) itemView.findViewById(R.id.beekeeper_stream_post_counter_likes);
            commentIcon = (ImageView) itemView.findViewById(R.id.beekeeper_stream_post_comment_icon);
            comment = itemView.findViewById(R.id.beekeeper_stream_post_comment);
            like = itemView.findViewById(R.id.beekeeper_stream_post_like);

            labelAdapter = new LabelAdapter(context);
            labels.setSingleLine(true);
            labels.childrenAsBubble(true);
            labels.setItemPadding(
                    context.getResources().getDimensionPixelSize(R.dimen.beekeeper_label_spacing_horizontal),
                    context.getResources().getDimensionPixelSize(R.dimen.beekeeper_label_spacing_vertical)
            );

            // This must run here so that photoAdapter exists before any bind. The root view is
            // cast to PostView, so the inflated layout's root has to be that class.
            createGallery(this);
            ((PostView) itemView).setGalleryAndSpace(photos, photosSpace);

            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The boolean tells the listener whether the tap came from the comment area
                    // (true) or from the card itself (false).
                    itemClickListener.onPositionClicked(getAdapterPosition(), false);
                }
            });

            comment.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    itemClickListener.onPositionClicked(getAdapterPosition(), true);
                }
            });
            avatar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    avatarClickListener.onPositionClicked(getAdapterPosition());
                }
            });
            // Optimistic toggle: the button flips at once, based on the post's stored flag. The
            // stored flag and like count change only when onEventRequestFinished receives the
            // response.
            like.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Post post = getItem(getAdapterPosition());
                    if (post.isLiked_by_user()) {
                        backend.unlikePost(post.getId());
                        setLiked(like, false);
                    } else {
                        backend.likePost(post.getId());
                        setLiked(like, true);
                    }
                }
            });
            like.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Post post = getItem(getAdapterPosition());
                    if (post.isLiked_by_user()) {
                        backend.unlikePost(post.getId());
                        setLiked(like, false);
                    } else {
                        backend.likePost(post.getId());
                        setLiked(like, true);
                    }
                }
            });
        }
    }

    /**
     * Finds the label and icon inside the given like view, so that view must contain both ids.
     * When liked, the filled icon is tinted with the like colour and the text shows unlike. When
     * not liked, the outline icon and the text get the default button colour and the text shows
     * like.
     */
    private void setLiked(View view, boolean likeState) {
        TextView textView = ((TextView) view.findViewById(R.id.beekeeper_stream_post_likecounter));
        ImageView imageView = ((ImageView) view.findViewById(R.id.beekeeper_stream_post_like_icon));
        if (likeState) {
            int color = context.getResources().getColor(R.color.beekeeper_like);
            imageView.setImageDrawable(IconFilter.applyFilter(context.getResources(), R.drawable.beekeeper_ic_liked_full, color));
            textView.setText(R.string.btn_unlike);
        } else {
            int color = context.getResources().getColor(R.color.beekeeper_default_button);
            imageView.setImageDrawable(IconFilter.applyFilter(context.getResources(), R.drawable.beekeeper_ic_like, color));
            textView.setTextColor(color);
            textView.setText(R.string.btn_like);
        }
    }

    /**
     * Handles only like and unlike results. On success, the response's liked flag and like count
     * are copied into every list entry with the same id, and all rows then rebind; the other
     * fields of those entries are left as they were. On failure, BeekeeperBoard.handleAuthError is
     * tried first, and a toast shows only if it returns false.
     */
    @Subscribe
    public void onEventRequestFinished(EventRequestFinished event) {
        if (event.getType() == RequestType.LIKE_POST || event.getType() == RequestType.UNLIKE_POST) {
            if (event.isSuccess()) {
                Post modifiedPost = (Post) event.getResponse();
                for (Post p : posts) {
                    if (p.getId() == modifiedPost.getId()) {
                        p.setLiked_by_user(modifiedPost.isLiked_by_user());
                        p.setLike_count(modifiedPost.getLike_count());
                    }
                }
                notifyDataSetChanged();
            } else {
                if (!BeekeeperBoard.handleAuthError(event.getError())) {
                    Toast.makeText(context, ErrorUtils.getErrorMessage(event.getError()), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
