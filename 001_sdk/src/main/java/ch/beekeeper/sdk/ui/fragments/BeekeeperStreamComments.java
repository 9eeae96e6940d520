/*
 * Fragment that shows one post as a list header, with its comments as rows below and an input for
 * writing a comment. A newInstance factory stores either the whole post as JSON or only its id;
 * onCreate rebuilds the Post from that, and onCreateView builds the input, the header and the
 * comment adapter. Backend requests such as getPost, addCommentTo or deletePost return nothing
 * here; their results come back as EventRequestFinished events. onEventRequestFinished sends each
 * event to a handler chosen by its request type, and the handler updates post, the adapter and the
 * header. Most user actions show a loading overlay, and the matching handler or handleError
 * dismisses it.
 */
package ch.beekeeper.sdk.ui.fragments;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.Space;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ch.beekeeper.sdk.core.bus.BusComponent;
import ch.beekeeper.sdk.core.dagger.ApplicationGraphUtils;
import ch.beekeeper.sdk.core.model.Comment;
import ch.beekeeper.sdk.core.model.Post;
import ch.beekeeper.sdk.core.network.Backend;
import ch.beekeeper.sdk.core.network.RequestType;
import ch.beekeeper.sdk.core.network.event.EventRequestFinished;
import ch.beekeeper.sdk.core.utils.ErrorUtils;
import ch.beekeeper.sdk.core.utils.StringFormatter;
import ch.beekeeper.sdk.core.utils.StringUtils;
import ch.beekeeper.sdk.ui.BeekeeperBoard;
import ch.beekeeper.sdk.ui.R;
import ch.beekeeper.sdk.ui.adapters.CommentAdapter;
import ch.beekeeper.sdk.ui.adapters.LabelAdapter;
import ch.beekeeper.sdk.ui.clicklisteners.BeekeeperAvatarOnClickListener;
import ch.beekeeper.sdk.ui.customviews.FlowLayout;
import ch.beekeeper.sdk.ui.customviews.GalleryView;
import ch.beekeeper.sdk.ui.customviews.PostGalleryAdapter;
import ch.beekeeper.sdk.ui.customviews.PostView;
import ch.beekeeper.sdk.ui.utils.IconFilter;
import ch.beekeeper.sdk.ui.utils.Mentions;

import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

public class BeekeeperStreamComments extends BeekeeperBaseFragment implements BusComponent {
    /**
     * Argument keys: POST holds the post serialised as JSON, and POST_ID holds only its id;
     * onCreate reads POST first when both are present.
     */
    private static final String POST = "post";
    private static final String POST_ID = "postId";
    private static final String COMMENT_READY = "commentReady";
    private static final String MARKED_COMMENT_ID = "markedCommentId";

    /**
     * Set by ApplicationGraphUtils.inject in onActivityCreated through the generated inject
     * adapter, which writes the field directly.
     */
    @Inject
    Backend backend;

    /**
     * Tinted, sized comment like icons; setLikedComment builds them on its first call and then
     * reuses them for every row.
     */
    private Drawable likeDrawable, likedDrawable;
    private View view, header;
    private ListView list;
    /**
     * Created only while null, so the same adapter and its comments are kept when onCreateView
     * runs again on this fragment instance.
     */
    CommentAdapter adapter;
    private SwipeRefreshLayout swipe;
    /**
     * Replaced by the server copy in handleGetPost, handleLikePost, handleUnlikePost and
     * handleReportPost; while its text is null, updateHeader draws nothing.
     */
    private Post post;
    private EditText addComment;
    /**
     * When true, every successful load focuses the comment input and raises the keyboard through
     * comment().
     */
    private boolean commentReady = false;
    /**
     * Id of the comment to highlight; -1 means none, and any value above -1 also makes a
     * successful load scroll to the end of the list.
     */
    private int markedCommentId = -1;

    /**
     * The post travels as a Gson JSON string, and onCreate parses it back into a new Post object
     * for this fragment.
     */
    public static BeekeeperStreamComments newInstance(Post p) {
        BeekeeperStreamComments fragment = new BeekeeperStreamComments();
        Bundle args = new Bundle();
        args.putString(POST, new Gson().toJson(p));
        fragment.setArguments(args);
        return fragment;
    }

    public static BeekeeperStreamComments newInstance(Post p, boolean commentReady) {
        BeekeeperStreamComments fragment = new BeekeeperStreamComments();
        Bundle args = new Bundle();
        args.putString(POST, new Gson().toJson(p));
        args.putBoolean(COMMENT_READY, commentReady);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only the id is known; onCreate builds a bare Post from it, and the post's content has to
     * come from backend.getPost.
     */
    public static BeekeeperStreamComments newInstance(int postId) {
        BeekeeperStreamComments fragment = new BeekeeperStreamComments();
        Bundle args = new Bundle();
        args.putInt(POST_ID, postId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Also records a comment id to highlight: that row gets the marker background, and each load
     * scrolls toward the end of the list.
     */
    public static BeekeeperStreamComments newInstance(int postId, int markedCommentId) {
        BeekeeperStreamComments fragment = new BeekeeperStreamComments();
        Bundle args = new Bundle();
        args.putInt(POST_ID, postId);
        args.putInt(MARKED_COMMENT_ID, markedCommentId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // post is set only from these arguments, so the fragment must be created through one of
        // the newInstance factories before onCreateView, load or getTitle use it.
        Bundle args = getArguments();
        if (args != null) {
            // POST takes priority over POST_ID; none of the factories stores both.
            if (args.containsKey(POST)) {
                post = new Gson().fromJson(args.getString(POST), Post.class);
            } else if (args.containsKey(POST_ID)) {
                post = new Post(args.getInt(POST_ID));
            }

            if (args.containsKey(COMMENT_READY)) {
                commentReady = args.getBoolean(COMMENT_READY);
            }

            if (args.containsKey(MARKED_COMMENT_ID)) {
                markedCommentId = args.getInt(MARKED_COMMENT_ID);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.beekeeper_stream_comments, container, false);

        addComment = (EditText) view.findViewById(R.id.beekeeper_stream_comments_addcomment);
        // Focusing the input runs comment(), which pins the list to the bottom and forces the soft
        // keyboard open.
        addComment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    comment();
                }
            }
        });

        // A closed post hides the whole input row, so no send listener is attached; otherwise the
        // send icon posts the typed text.
        if (post.isClosed()) {
            view.findViewById(R.id.beekeeper_stream_comments_addcomment_layout).setVisibility(View.GONE);
        } else {
            ImageView sendButton = (ImageView) view.findViewById(R.id.beekeeper_stream_comments_addcomment_button);
            sendButton.setImageResource(R.drawable.beekeeper_ic_action_send);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addComment();
                }
            });
        }

        list = (ListView) view.findViewById(R.id.beekeeper_stream_comments_list);

        // Inflated with the list as parent only to get layout params and not attached yet;
        // updateHeader adds it once the post has text.
        header = inflater.inflate(R.layout.beekeeper_stream_post_detail, list, false);

        if (adapter == null) {
            // Arrays.asList gives a fixed-size view, so the comments are copied into a growable
            // ArrayList, because the adapter is later changed with add, remove, clear and addAll.
            adapter = new CommentAdapter(activity, R.layout.beekeeper_stream_comment, new ArrayList<Comment>(Arrays.asList(post.getComments())), R.id.beekeeper_stream_post_avatar, backend) {
                @Override
                public void setupItemView(View view, final Comment comment, boolean selector) {
                    ImageView actionIcon = (ImageView) view.findViewById(R.id.beekeeper_stream_post_actions);
                    actionIcon.setImageResource(R.drawable.beekeeper_ic_action_expand);
                    actionIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The menu is two parallel lists: the label at index i in option runs
                            // the listener at index i in action, and this is how the dialog's
                            // which index is mapped back to an action.
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            List<String> option = new ArrayList<String>();
                            final List<OnOptionListener> action = new ArrayList<OnOptionListener>();

                            // Only comments written by someone else and coming from the beekeeper
                            // source offer a message option.
                            if (!comment.isPosted_by_user() && comment.getSource().equals("beekeeper")) {
                                option.add(getString(R.string.btn_send_message));
                                action.add(new OnOptionListener() {
                                    @Override
                                    public void onClick() {
                                        beekeeperFragment.pushFragment(BeekeeperMessages.newInstance(comment));
                                    }
                                });
                            }

                            // Own comments can be deleted and all others reported, so the menu
                            // always has at least one entry; for example, another user's beekeeper
                            // comment gives Send message followed by Report.
                            if (comment.isPosted_by_user()) {
                                option.add(getString(R.string.btn_delete));
                                action.add(new OnOptionListener() {
                                    @Override
                                    public void onClick() {
                                        deleteComment(comment);
                                    }
                                });
                            } else {
                                option.add(getString(R.string.btn_report_comment));
                                action.add(new OnOptionListener() {
                                    @Override
                                    public void onClick() {
                                        reportComment(comment);
                                    }
                                });
                            }

                            // toArray with a one-element array still returns an array of the right
                            // size; with two options a new array of length two is allocated.
                            builder.setItems(option.toArray(new String[1]), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    action.get(which).onClick();
                                }
                            });
                            builder.create().show();
                        }
                    });

                    // formatTimeSince returns text with unit placeholders, which are replaced by
                    // localized labels: %m- with label_minute and %m+ with label_minutes, and %h-
                    // and %h+ in the same way for hours.
                    String info = StringUtils.formatTimeSince(comment.getCreated().getTime());
                    info = info.replace("%s", getString(R.string.label_seconds));
                    info = info.replace("%m-", getString(R.string.label_minute));
                    info = info.replace("%m+", getString(R.string.label_minutes));
                    info = info.replace("%h-", getString(R.string.label_hour));
                    info = info.replace("%h+", getString(R.string.label_hours));
                    info = info.replace("%d", getString(R.string.label_days));

                    ((TextView) view.findViewById(R.id.beekeeper_stream_post_user)).setText(comment.getDisplay_name());
                    TextView text = (TextView) view.findViewById(R.id.beekeeper_stream_post_text);
                    // Mentions.find combines the raw text with the mention data; link spans use
                    // the theme link colour from colors.
                    text.setText(Mentions.find(comment.getText(), comment.getMention_details(), comment.getMentions()));
                    text.setLinkTextColor(colors.getLink());
                    TextView timeView = (TextView) view.findViewById(R.id.beekeeper_stream_post_time);
                    timeView.setText(info);

                    View marker = view.findViewById(R.id.beekeeper_stream_comment_marker);
                    // Only the row whose comment id equals markedCommentId gets the marker, and
                    // every other row is reset to transparent so a reused row view does not keep
                    // an old marker.
                    if (comment.getId() == markedCommentId) {
                        marker.setBackgroundResource(R.drawable.beekeeper_cell_marker_comment);
                    } else {
                        marker.setBackgroundResource(android.R.color.transparent);
                    }

                    // Like
                    final View likeView = view.findViewById(R.id.beekeeper_stream_comment_footer);
                    // The starting state comes from the comment model. A click only redraws the
                    // footer and sends the request, and updateComment copies the server values
                    // into the model once the LIKE_COMMENT or UNLIKE_COMMENT event succeeds.
                    setLikedComment(likeView, comment.isLiked_by_user(), comment.getLike_count());

                    likeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The count is updated on screen before the server answers: a comment
                            // with 4 likes shows 5 right after liking, or 3 right after unliking.
                            if (comment.isLiked_by_user()) {
                                backend.unlikeComment(comment.getId());
                                setLikedComment(likeView, false, comment.getLike_count() - 1);
                            } else {
                                backend.likeComment(comment.getId());
                                setLikedComment(likeView, true, comment.getLike_count() + 1);
                            }
                        }
                    });

                    View likeCounterView = view.findViewById(R.id.beekeeper_stream_comment_like_counter);
                    likeCounterView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The likers screen opens only when there is at least one like; with
                            // zero likes the counter shows no number.
                            if (comment.getLike_count() > 0) {
                                beekeeperFragment.pushFragment(BeekeeperCommentLikes.newInstance(comment.getId()));
                            }
                        }
                    });
                }
            };
        }

        // On its first run with a loaded post, updateHeader also adds the header and sets the
        // adapter; until then the list has no adapter.
        updateHeader();
        list.setClickable(false);
        adapter.setOnAvatarClickListener(new BeekeeperAvatarOnClickListener(beekeeperFragment));

        swipe = (SwipeRefreshLayout) view.findViewById(R.id.beekeeper_stream_swipe);
        // Pull-to-refresh reloads without the overlay. handleGetPost stops the spinner.
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                load(false);
            }
        });

        return view;
    }

    /**
     * Redraws every header widget from the current post and runs again after each response that
     * changes the post. It returns early when the fragment is not added, because getString and
     * getResources need an attached fragment, and also while the post text is null.
     */
    private void updateHeader() {
        if (!isAdded() || post.getText() == null) return;
        // Like
        final View likeView = header.findViewById(R.id.beekeeper_stream_post_like);
        // The header like button shows only the liked state and label; the number of likes appears
        // in the likes row further down.
        setLiked(likeView, post.isLiked_by_user());

        likeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the button is redrawn here; the post model and its like count change when
                // handleLikePost or handleUnlikePost replaces post and calls updateHeader.
                if (post.isLiked_by_user()) {
                    backend.unlikePost(post.getId());
                    setLiked(likeView, false);
                } else {
                    backend.likePost(post.getId());
                    setLiked(likeView, true);
                }
            }
        });

        // Comment
        View commentView = header.findViewById(R.id.beekeeper_stream_post_comment);
        if (post.isClosed()) {
            commentView.setVisibility(View.GONE);
        } else {
            commentView.setVisibility(View.VISIBLE);
            commentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    comment();
                }
            });
        }

        // Actions
        ImageView actionIcon = (ImageView) header.findViewById(R.id.beekeeper_stream_post_actions);
        actionIcon.setImageResource(R.drawable.beekeeper_ic_action_expand);
        actionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                List<String> option = new ArrayList<String>();
                final List<OnOptionListener> action = new ArrayList<OnOptionListener>();

                // The first entry switches notifications according to the post's subscription
                // flag, read each time the menu opens.
                if (post.isSubscribed_by_user()) {
                    option.add(getString(R.string.btn_notifications_off));
                    action.add(new OnOptionListener() {
                        @Override
                        public void onClick() {
                            unsubscribePost(post);
                        }
                    });
                } else {
                    option.add(getString(R.string.btn_notifications_on));
                    action.add(new OnOptionListener() {
                        @Override
                        public void onClick() {
                            subscribePost(post);
                        }
                    });
                }

                // The same rules apply as for comments, after the notification entry; for example,
                // another user's beekeeper post gives three entries: notifications, message and
                // report.
                if (!post.isPosted_by_user() && post.getSource().equals("beekeeper")) {
                    option.add(getString(R.string.btn_send_message));

                    action.add(new OnOptionListener() {
                        @Override
                        public void onClick() {
                            beekeeperFragment.pushFragment(BeekeeperMessages.newInstance(post));
                        }
                    });
                }

                if (post.isPosted_by_user()) {
                    option.add(getString(R.string.btn_delete));

                    action.add(new OnOptionListener() {
                        @Override
                        public void onClick() {
                            deletePost(post);
                        }
                    });
                } else {
                    option.add(getString(R.string.btn_report_post));

                    action.add(new OnOptionListener() {
                        @Override
                        public void onClick() {
                            reportPost(post);
                        }
                    });
                }

                builder.setItems(option.toArray(new String[1]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        action.get(which).onClick();
                    }
                });
                builder.create().show();
            }
        });

        // Details
        String info = StringUtils.formatTimeSince(post.getCreated().getTime());
        // The same placeholder-to-label replacement as in the comment rows, applied to the post's
        // age.
        info = info.replace("%s", getString(R.string.label_seconds));
        info = info.replace("%m-", getString(R.string.label_minute));
        info = info.replace("%m+", getString(R.string.label_minutes));
        info = info.replace("%h-", getString(R.string.label_hour));
        info = info.replace("%h+", getString(R.string.label_hours));
        info = info.replace("%d", getString(R.string.label_days));

        // For twitter and facebook one network icon is shown and " via " is added after the time;
        // every other source hides both icons.
        switch (post.getSource()) {
            case "twitter":
                header.findViewById(R.id.twitter_stream_post_icon).setVisibility(View.VISIBLE);
                header.findViewById(R.id.facebook_stream_post_icon).setVisibility(View.GONE);
                info += " via ";
                break;
            case "facebook":
                header.findViewById(R.id.twitter_stream_post_icon).setVisibility(View.GONE);
                header.findViewById(R.id.facebook_stream_post_icon).setVisibility(View.VISIBLE);
                info += " via ";
                break;
            default:
                header.findViewById(R.id.twitter_stream_post_icon).setVisibility(View.GONE);
                header.findViewById(R.id.facebook_stream_post_icon).setVisibility(View.GONE);
                break;
        }

        ((TextView) header.findViewById(R.id.beekeeper_stream_post_user)).setText(post.getName());
        TextView title = (TextView) header.findViewById(R.id.beekeeper_stream_post_title);
        // TextUtils.isEmpty covers both null and "", so a post without a title or text hides that
        // view instead of showing it blank.
        if (TextUtils.isEmpty(post.getTitle())) {
            title.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.VISIBLE);
            title.setText(post.getTitle());
        }
        TextView text = (TextView) header.findViewById(R.id.beekeeper_stream_post_text);
        if (TextUtils.isEmpty(post.getText())) {
            text.setVisibility(View.GONE);
        } else {
            text.setVisibility(View.VISIBLE);
            text.setText(Mentions.find(post.getText(), post.getMention_details(), post.getMentions()));
            text.setLinkTextColor(colors.getLink());
        }

        View likesButton = header.findViewById(R.id.beekeeper_stream_post_likes);
        // One like uses the singular label, and more likes use the plural label with the count
        // filled in by StringFormatter, for example "3" for three likes; zero likes hide the row.
        if (post.getLike_count() > 0) {
            likesButton.setVisibility(View.VISIBLE);

            String s = post.getLike_count() == 1 ? getString(R.string.label_one_person_likes_this) : getString(R.string.label_x_people_likes_this);
            ((TextView) likesButton.findViewById(R.id.beekeeper_stream_post_likes_text)).setText(StringFormatter.format(s, Integer.toString(post.getLike_count())));
        } else {
            likesButton.setVisibility(View.GONE);
        }
        likesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                beekeeperFragment.pushFragment(BeekeeperPostLikes.newInstance(post.getId()));
            }
        });

        StringBuilder counterComments = new StringBuilder();
        if (post.getComment_count() > 0) {
            counterComments.append(post.getComment_count());
            counterComments.append(" ");
            counterComments.append(post.getComment_count() == 1 ? getString(R.string.label_comment) : getString(R.string.label_comments));
        }

        TextView timeView = (TextView) header.findViewById(R.id.beekeeper_stream_post_time);
        timeView.setText(info);

        // Avatar
        backend.getRoundAvatar(post.getAvatar(), (ImageView) header.findViewById(R.id.beekeeper_stream_post_avatar));

        // Profile click listener
        if (post.getProfile() != null && !post.getProfile().trim().equals("")) {
            // The avatar opens the profile only when the post has a non-blank profile value;
            // otherwise no click listener is set.
            header.findViewById(R.id.beekeeper_stream_post_avatar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    beekeeperFragment.pushFragment(BeekeeperProfile.newInstance(post.getProfile()));
                }
            });
        }

        // Photos
        if (post.getPhotos() != null && post.getPhotos().length > 0) {
            // The gallery is set up only when the post has at least one photo.
            final GalleryView gallery = (GalleryView) header.findViewById(R.id.beekeeper_stream_post_photos);
            final Space gallerySpace = (Space) header.findViewById(R.id.beekeeper_stream_post_photos_space);
            ((PostView) header).setGalleryAndSpace(gallery, gallerySpace);

            gallery.setVisibility(View.VISIBLE);
            gallerySpace.setVisibility(View.VISIBLE);

            int padding = getResources().getDimensionPixelSize(R.dimen.beekeeper_cell_padding);

            // Each side gets three paddings minus half a padding, with integer division: a 16 px
            // padding gives 48 - 8 = 40 px, and a 15 px padding gives 45 - 7 = 38 px; top and
            // bottom get one padding.
            gallery.setPadding(padding * 3 - padding / 2, padding, padding * 3 - padding / 2, padding);
            gallery.setOverScrollMode(View.OVER_SCROLL_NEVER);
            gallery.setVerticalScrollBarEnabled(false);
            gallery.setHorizontalScrollBarEnabled(false);

            CardView card = (CardView) header.findViewById(R.id.beekeeper_stream_post);

            // setElevation exists only from API 21. There the gallery sits at 1.5 times the card
            // elevation, and the photo adapter always receives twice the card elevation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                gallery.setElevation(card.getCardElevation() * 1.5f);
            }

            PostGalleryAdapter photoAdapter = new PostGalleryAdapter(getActivity(), backend, card.getCardElevation() * 2f);
            photoAdapter.addPhotos(post);
            gallery.setAdapter(photoAdapter);
        }

        LabelAdapter labelAdapter = new LabelAdapter(getActivity());
        labelAdapter.addLabels(post.getStreamid(), post.getLabels(), null);
        FlowLayout labelView = (FlowLayout) header.findViewById(R.id.beekeeper_stream_post_labels);
        labelView.setAdapter(labelAdapter);
        labelView.childrenAsBubble(true);
        labelView.setItemPadding(getResources().getDimensionPixelSize(R.dimen.beekeeper_label_spacing_horizontal), getResources().getDimensionPixelSize(R.dimen.beekeeper_label_spacing_vertical));

        // The header is added only once, however often updateHeader runs, and before setAdapter,
        // which older ListView versions need for headers.
        if (list.getHeaderViewsCount() == 0) {
            list.addHeaderView(header, null, true);
            list.setAdapter(adapter);
        }
    }

    /**
     * Switches the header like button between the filled, like-coloured icon with the unlike label
     * and the outline, default-coloured icon with the like label.
     */
    private void setLiked(View likeView, boolean isLiked) {
        TextView likeCount = (TextView) likeView.findViewById(R.id.beekeeper_stream_post_likecounter);
        ImageView likeIcon = (ImageView) likeView.findViewById(R.id.beekeeper_stream_post_like_icon);

        if (isLiked) {
            int colorLiked = getResources().getColor(R.color.beekeeper_like);
            likeIcon.setImageDrawable(IconFilter.applyFilter(getResources(), R.drawable.beekeeper_ic_liked_full, colorLiked));
            likeCount.setText(R.string.btn_unlike);
        } else {
            int colorLike = getResources().getColor(R.color.beekeeper_default_button);
            likeIcon.setImageDrawable(IconFilter.applyFilter(getResources(), R.drawable.beekeeper_ic_like, colorLike));
            likeCount.setTextColor(colorLike);
            likeCount.setText(R.string.btn_like);
        }
    }

    /**
     * Draws a comment's like footer from the given state and count, with the icon shown as the
     * counter's left compound drawable.
     */
    private void setLikedComment(View likeView, boolean isLiked, int likeCounter) {
        TextView likeText = (TextView) likeView.findViewById(R.id.beekeeper_stream_comment_like_text);
        TextView likeCounterView = (TextView) likeView.findViewById(R.id.beekeeper_stream_comment_like_counter);

        int colorLiked = getResources().getColor(R.color.beekeeper_like);
        int colorLike = getResources().getColor(R.color.beekeeper_default_button);

        // The two icons are built once. setCompoundDrawables needs explicit bounds, so each is
        // sized to 1.3 times the post time text size, cast down to whole pixels.
        if (likeDrawable == null || likedDrawable == null) {
            int size = (int) (getResources().getDimension(R.dimen.beekeeper_post_time_size) * 1.3f);

            likedDrawable = IconFilter.applyFilter(getResources(), R.drawable.beekeeper_ic_liked_full, colorLiked);
            likedDrawable.setBounds(0, 0, size, size);

            likeDrawable = IconFilter.applyFilter(getResources(), R.drawable.beekeeper_ic_like, colorLike);
            likeDrawable.setBounds(0, 0, size, size);
        }

        // A count of zero shows empty text, so only the icon appears; 2 shows "2".
        likeCounterView.setText(likeCounter > 0 ? Integer.toString(likeCounter) : "");
        likeText.setTextColor(colors.getLink());

        if (isLiked) {
            likeCounterView.setCompoundDrawables(likedDrawable, null, null, null);
            likeCounterView.setTextColor(colorLiked);
            likeText.setText(R.string.btn_unlike);
        } else {
            likeCounterView.setCompoundDrawables(likeDrawable, null, null, null);
            likeCounterView.setTextColor(colorLike);
            likeText.setText(R.string.btn_like);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Injection happens here, after onCreateView; it fills backend and the fields of the base
        // fragment.
        ApplicationGraphUtils.inject(getActivity(), this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A reload with the overlay happens only when isOutdated says so; otherwise the rows are
        // only rebound, which recomputes their relative times.
        if (isOutdated()) {
            load(true);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public String getTitle() {
        return post.getTitle();
    }

    /**
     * Only sends the request; handleGetPost dismisses the overlay and stops the swipe spinner when
     * the result arrives.
     */
    private void load(boolean displayLoadingOverlay) {
        if (displayLoadingOverlay) {
            beekeeperFragment.showLoadingOverlay();
        }
        backend.getPost(post.getId());
    }

    /**
     * Always-scroll transcript mode makes the list jump to the bottom whenever its data changes,
     * such as when a new comment is added.
     */
    private void comment() {
        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        addComment.requestFocus();

        // Force display soft keyboard
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(addComment, 0);
    }

    private void addComment() {
        // isUserAMonkey is true while the monkey test tool drives the UI; nothing is posted then.
        if (ActivityManager.isUserAMonkey()) return;

        EditText text = (EditText) view.findViewById(R.id.beekeeper_stream_comments_addcomment);
        String comment = text.getText().toString();

        // Empty text sends nothing. The field is cleared only after ADD_COMMENT succeeds, so the
        // typed text stays when posting fails.
        if (comment.length() > 0) {
            beekeeperFragment.showLoadingOverlay();
            backend.addCommentTo(post.getId(), comment);
        }
    }

    /**
     * Asks for confirmation first; only yes shows the overlay and sends the report, whose
     * REPORT_COMMENT event copies the reported flag through handleModifyComment.
     */
    private void reportComment(final Comment c) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.warning_report)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        beekeeperFragment.showLoadingOverlay();
                        backend.reportComment(c.getId());
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * On yes the delete is sent; the row disappears only when handleDeleteComment receives the
     * successful response.
     */
    private void deleteComment(final Comment comment) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.warning_delete_entry)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        beekeeperFragment.showLoadingOverlay();
                        backend.deleteComment(comment.getId());
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The parameter hides the post field; the success path is handled by handleReportPost, which
     * replaces post with the response.
     */
    private void reportPost(final Post post) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.warning_report)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        beekeeperFragment.showLoadingOverlay();
                        backend.reportPost(post.getId());
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * On success, handleDeletePost removes the post from the board and leaves this screen.
     */
    private void deletePost(final Post post) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.warning_delete_entry)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        beekeeperFragment.showLoadingOverlay();
                        backend.deletePost(post.getId());
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The local flag is not changed here; handleSubscribePost sets it on success, so until then
     * the menu keeps offering to turn notifications on.
     */
    private void subscribePost(Post post) {
        beekeeperFragment.showLoadingOverlay();
        backend.subscribePost(post.getId());
    }

    private void unsubscribePost(Post post) {
        beekeeperFragment.showLoadingOverlay();
        backend.unsubscribePost(post.getId());
    }

    /**
     * Sends each finished request to a handler by its type; LIKE_COMMENT, UNLIKE_COMMENT and
     * REPORT_COMMENT share handleModifyComment, and any other type is ignored.
     */
    @Subscribe
    public void onEventRequestFinished(EventRequestFinished event) {
        if (event.getType() == RequestType.GET_POST) {
            handleGetPost(event);
        } else if (event.getType() == RequestType.DELETE_POST) {
            handleDeletePost(event);
        } else if (event.getType() == RequestType.REPORT_POST) {
            handleReportPost(event);
        } else if (event.getType() == RequestType.ADD_COMMENT) {
            handleAddComment(event);
        } else if (event.getType() == RequestType.LIKE_POST) {
            handleLikePost(event);
        } else if (event.getType() == RequestType.UNLIKE_POST) {
            handleUnlikePost(event);
        } else if (event.getType() == RequestType.SUBSCRIBE_POST) {
            handleSubscribePost(event);
        } else if (event.getType() == RequestType.UNSUBSCRIBE_POST) {
            handleUnsubscribePost(event);
        } else if (event.getType() == RequestType.LIKE_COMMENT) {
            handleModifyComment(event);
        } else if (event.getType() == RequestType.UNLIKE_COMMENT) {
            handleModifyComment(event);
        } else if (event.getType() == RequestType.REPORT_COMMENT) {
            handleModifyComment(event);
        } else if (event.getType() == RequestType.DELETE_COMMENT) {
            handleDeleteComment(event);
        }
    }

    /**
     * Removes the adapter's own Comment found by the response's id, lowers the post's comment
     * count by one and passes the changed post to BeekeeperBoard.
     */
    private void handleDeleteComment(EventRequestFinished event) {
        if (event.isSuccess()) {
            beekeeperFragment.dismissOverlays();

            Comment comment = (Comment) event.getResponse();

            adapter.remove(adapter.getCommentFor(comment.getId()));
            adapter.notifyDataSetChanged();

            post.setComment_count(post.getComment_count() - 1);
            BeekeeperBoard.postChanged(post);
        } else {
            handleError(event);
        }
    }

    private void handleModifyComment(EventRequestFinished event) {
        if (event.isSuccess()) {
            updateComment(event);
        } else {
            handleError(event);
        }
    }

    /**
     * Copies only the like state, like count and reported flag from the response into the
     * adapter's Comment with that id, so the row's other data stays as it is.
     */
    private void updateComment(EventRequestFinished event) {
        beekeeperFragment.dismissOverlays();

        Comment comment = (Comment) event.getResponse();
        Comment commentInAdapter = adapter.getCommentFor(comment.getId());
        commentInAdapter.setLiked_by_user(comment.isLiked_by_user());
        commentInAdapter.setLike_count(comment.getLike_count());
        commentInAdapter.setReported_by_user(comment.isReported_by_user());

        adapter.notifyDataSetChanged();
    }

    /**
     * The post is removed from the board before onBackPressed leaves this screen.
     */
    private void handleDeletePost(EventRequestFinished event) {
        if (event.isSuccess()) {
            BeekeeperBoard.removePost(post);
            beekeeperFragment.dismissOverlays();
            beekeeperFragment.onBackPressed();
        } else {
            handleError(event);
        }
    }

    /**
     * Success only sets the local flag and tells the board; the next time the menu opens it offers
     * turning notifications off.
     */
    private void handleSubscribePost(EventRequestFinished event) {
        if (event.isSuccess()) {
            beekeeperFragment.dismissOverlays();
            post.setSubscribed_by_user(true);
            BeekeeperBoard.postChanged(post);
        } else {
            handleError(event);
        }
    }

    private void handleUnsubscribePost(EventRequestFinished event) {
        if (event.isSuccess()) {
            beekeeperFragment.dismissOverlays();
            post.setSubscribed_by_user(false);
            BeekeeperBoard.postChanged(post);
        } else {
            handleError(event);
        }
    }

    /**
     * Replaces post with the server copy and redraws the header; the subscribed flag is set
     * afterwards, so BeekeeperBoard receives the post as subscribed.
     */
    private void handleLikePost(EventRequestFinished event) {
        if (event.isSuccess()) {
            post = (Post) event.getResponse();
            beekeeperFragment.dismissOverlays();
            post.setLiked_by_user(post.isLiked_by_user());
            post.setLike_count(post.getLike_count());
            updateHeader();
            post.setSubscribed_by_user(true);
            BeekeeperBoard.postChanged(post);
        } else {
            handleError(event);
        }
    }

    private void handleUnlikePost(EventRequestFinished event) {
        if (event.isSuccess()) {
            beekeeperFragment.dismissOverlays();
            post = (Post) event.getResponse();
            post.setLiked_by_user(post.isLiked_by_user());
            post.setLike_count(post.getLike_count());
            updateHeader();
            BeekeeperBoard.postChanged(post);
        } else {
            handleError(event);
        }
    }

    /**
     * Auth errors are passed to BeekeeperBoard.handleAuthError; when it does not handle the error,
     * the overlays are dismissed and a long toast shows the message.
     */
    private void handleError(EventRequestFinished event) {
        if (!BeekeeperBoard.handleAuthError(event.getError())) {
            beekeeperFragment.dismissOverlays();
            Toast.makeText(activity, ErrorUtils.getErrorMessage(event.getError()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns at once when activity is null, because the handler needs it for the input method
     * service and toasts.
     */
    private void handleAddComment(EventRequestFinished event) {
        if (activity == null) {
            return;
        }
        if (event.isSuccess()) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard and clears the input only on success.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

            EditText text = (EditText) view.findViewById(R.id.beekeeper_stream_comments_addcomment);
            text.setText("");

            beekeeperFragment.dismissOverlays();

            Comment comment = (Comment) event.getResponse();
            adapter.add(comment);

            // The count rises by one locally instead of reloading the post, and updateHeader
            // redraws the header from it.
            post.setComment_count(post.getComment_count() + 1);
            updateHeader();

            // getCount includes the header row: a header plus 5 comments gives 6, so position 4,
            // the last comment but one, is selected.
            list.setSelection(list.getCount() - 2);
            // Writing a comment marks the post as subscribed locally, as a successful like does.
            post.setSubscribed_by_user(true);
            BeekeeperBoard.postChanged(post);
        } else {
            handleError(event);
        }
    }

    private void handleReportPost(EventRequestFinished event) {
        if (activity == null) {
            return;
        }
        if (event.isSuccess()) {
            beekeeperFragment.dismissOverlays();
            post = (Post) event.getResponse();
            post.setReported_by_user(post.isReportedByUser());
            updateHeader();
            BeekeeperBoard.postChanged(post);
        } else {
            handleError(event);
        }
    }

    /**
     * Handles both overlay loads and pull-to-refresh loads, so it stops the spinner on success and
     * on failure.
     */
    private void handleGetPost(EventRequestFinished event) {
        if (activity == null) {
            return;
        }
        if (event.isSuccess()) {
            beekeeperFragment.dismissOverlays();
            swipe.setRefreshing(false);
            post = (Post) event.getResponse();
            updateHeader();
            // The rows are replaced with the comments of the fresh post, not merged with the old
            // ones.
            adapter.clear();
            adapter.addAll(post.getComments());

            // A marked comment makes the list scroll to its last position; the highlight itself
            // comes from setupItemView.
            if (markedCommentId > -1) list.smoothScrollToPosition(list.getCount() - 1);
            if (commentReady) comment();

            // lastLoad is set to the time of a successful load and reset to 0 after a failure that
            // is not an auth error.
            lastLoad = System.currentTimeMillis();
            beekeeperFragment.setTitle();
        } else {
            swipe.setRefreshing(false);
            if (!BeekeeperBoard.handleAuthError(event.getError())) {
                // Tapping the failure overlay retries with the loading overlay; an auth error
                // skips both this overlay and the lastLoad reset.
                beekeeperFragment.showLoadingFailedOverlay(ErrorUtils.getErrorMessage(event.getError())).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        load(true);
                    }
                });
                lastLoad = 0;
            }
        }
    }

    /**
     * Gives each menu entry its own action, stored at the same index as the entry's label.
     */
    private interface OnOptionListener {
        void onClick();
    }
}
