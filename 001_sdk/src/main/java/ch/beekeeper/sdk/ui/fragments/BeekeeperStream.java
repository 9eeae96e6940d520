/*
 * Shows one stream's posts in a RecyclerView, with a header card, pull-to-refresh and paging of
 * older posts while scrolling. When the user can only join the stream, it shows a join screen
 * instead. The stream travels as JSON in the fragment arguments and is parsed in onCreate, and
 * backend and beekeeperConfig are injected in onActivityCreated. load and the scroll listener send
 * backend requests, and the results come back as EventRequestFinished events routed by request
 * type. Post changes made elsewhere come in through the PostChangedListener callbacks, which are
 * registered in onCreate and removed in onDestroy.
 */
package ch.beekeeper.sdk.ui.fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ch.beekeeper.sdk.core.bus.BusComponent;
import ch.beekeeper.sdk.core.config.BeekeeperConfig;
import ch.beekeeper.sdk.core.dagger.ApplicationGraphUtils;
import ch.beekeeper.sdk.core.listeners.PostChangedListener;
import ch.beekeeper.sdk.core.model.Post;
import ch.beekeeper.sdk.core.model.Stream;
import ch.beekeeper.sdk.core.network.Backend;
import ch.beekeeper.sdk.core.network.RequestType;
import ch.beekeeper.sdk.core.network.event.EventRequestFinished;
import ch.beekeeper.sdk.core.utils.ErrorUtils;
import ch.beekeeper.sdk.ui.BeekeeperBoard;
import ch.beekeeper.sdk.ui.R;
import ch.beekeeper.sdk.ui.adapters.PostAdapter;
import ch.beekeeper.sdk.ui.adapters.clicklisteners.OnPositionClickListener;
import ch.beekeeper.sdk.ui.adapters.clicklisteners.OnPostClickListener;
import ch.beekeeper.sdk.ui.adapters.scrolllisteners.EndlessScrollListener;

import com.google.gson.Gson;
import com.squareup.otto.Subscribe;

import javax.inject.Inject;

public class BeekeeperStream extends BeekeeperStreamBase implements BusComponent, PostChangedListener {

    /**
     * Key under which newInstance stores the stream JSON and onCreate reads it back.
     */
    private static final String STREAM = "stream";

    @Inject
    Backend backend;

    @Inject
    BeekeeperConfig beekeeperConfig;

    private PostAdapter adapter;
    private View streamInfo;
    private Stream stream;
    /**
     * Kept apart from stream because stream is replaced in onResume and after a join; requests and
     * the onAddPost filter use this id.
     */
    private int streamId;
    private View header;
    private EndlessScrollListener scrollListener;
    /**
     * Set by showJoinScreen and cleared by a successful join; while it is true, onResume only
     * restyles the join screen and loads no posts.
     */
    private boolean showJoin = false;
    private ImageView streamImage;
    private TextView title;
    private TextView members;
    private TextView description;
    private View joinButton;
    private View divider1;
    private View divider2;
    private View view;
    private SwipeRefreshLayout swipe;
    private String titleString;
    /**
     * The last state the scroll listener saw, so refreshTitle runs only when the state flips and
     * not on every scroll event.
     */
    private boolean showStreamName = false;

    /**
     * The stream is serialized with Gson so it survives in the arguments bundle when the fragment
     * is recreated; onCreate parses a new Stream from it.
     */
    public static BeekeeperStream newInstance(final Stream stream) {
        final BeekeeperStream beekeeperStream = new BeekeeperStream();

        final Bundle arguments = new Bundle();

        final Gson gson = new Gson();
        arguments.putString(STREAM, gson.toJson(stream));

        beekeeperStream.setArguments(arguments);

        return beekeeperStream;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();

        if (args != null && args.containsKey(STREAM)) {
            String streamJson = args.getString(STREAM);
            Gson gson = new Gson();
            stream = gson.fromJson(streamJson, Stream.class);
        }

        streamId = stream.getId();

        // Registered for the fragment's whole life, paused or not, so the adapter keeps up with
        // board changes until onDestroy.
        BeekeeperBoard.registerPostChangedListener(this);

        final OnPostClickListener itemClickListener = new OnPostClickListener() {
            @Override
            public void onPositionClicked(int position, boolean startCommentInput) {
                beekeeperFragment.pushFragment(BeekeeperStreamComments.newInstance(adapter.getItem(position), startCommentInput));
            }
        };

        final OnPositionClickListener avatarClickListener = new OnPositionClickListener() {
            @Override
            public void onPositionClicked(int position) {
                beekeeperFragment.pushFragment(BeekeeperProfile.newInstance(adapter.getItem(position).getProfile()));
            }
        };

        adapter = new PostAdapter(activity, itemClickListener, avatarClickListener, backend);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BeekeeperBoard.unregisterPostChangedListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.beekeeper_stream, container, false);

        list = (RecyclerView) view.findViewById(R.id.beekeeper_stream_list);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);

        setSliding();

        scrollListener = new EndlessScrollListener(5) {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // For example, scrolling the header out of view makes showStreamName() true while
                // the field is still false, so the title refreshes once and later scroll events do
                // nothing until the header comes back.
                if (showStreamName()) {
                    if (!showStreamName)
                        refreshTitle();
                    showStreamName = true;
                } else {
                    if (showStreamName)
                        refreshTitle();
                    showStreamName = false;
                }

            }

            @Override
            public void onLoadMore() {
                // Requests 15 posts created before the last loaded one; when the adapter has no
                // items nothing is requested, and the first page comes from load.
                final Post lastPost = adapter.getItemCount() > 0 ? adapter.getLastItem() : null;

                if (lastPost != null) {
                    backend.getStreamPostsBefore(streamId, 15, lastPost.getCreated());
                }
            }

        };

        list.addOnScrollListener(scrollListener);

        // Inflated with list as the parent only for layout params (attach is false); the adapter
        // adds it as its header view.
        header = inflater.inflate(R.layout.beekeeper_stream_list_header, list, false);
        adapter.addHeaderView(header);
        streamInfo = header.findViewById(R.id.beekeeper_stream_header_info);

        // Must come after header and streamInfo are set, because updateHeader reads both.
        updateHeader();

        swipe = (SwipeRefreshLayout) view.findViewById(R.id.beekeeper_stream_swipe);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                load(false);
            }
        });
        // Moves the spinner's end position to 1.5 times the selector height; for example, 40px
        // gives 60px.
        swipe.setProgressViewOffset(false, 0, (int) (1.5f * getResources().getDimension(R.dimen.beekeeper_stream_selector_height)));

        // A user who is not a member and cannot read but may join sees the join screen; the list
        // stays hidden until the join button is pressed.
        if (!stream.hasActiveMembership() && !stream.canRead() && stream.canJoin()) {
            swipe.setVisibility(View.GONE);
            showJoinScreen();
        }

        return view;
    }

    /**
     * True once the header card has scrolled away: either the first visible position is past 0, or
     * the first child's top is above minus the card height. With a card 200px high, a top of -250
     * gives true and a top of -150 gives false.
     */
    private boolean showStreamName() {
        return list != null
                && (((LinearLayoutManager)list.getLayoutManager()).findFirstVisibleItemPosition() > 0
                    || (list.getChildAt(0) != null && list.getChildAt(0).getTop() < -streamInfo.getHeight()));
    }

    /**
     * Used by getTitle to tell when no rows are laid out, so showStreamName cannot measure
     * anything.
     */
    private boolean noFirstChild() {
        return (list == null || list.getChildAt(0) == null);
    }

    /**
     * Posted with a 200 ms delay on a new Handler tied to the current thread's looper; each flip
     * posts its own runnable.
     */
    private void refreshTitle() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                beekeeperFragment.setTitle();
            }
        }, 200);
    }

    /**
     * Fills the header card from the current stream. It runs from onCreateView and again on every
     * onResume, after stream has been fetched again.
     */
    private void updateHeader() {
        final TextView titleHeader = (TextView) header.findViewById(R.id.beekeeper_stream_title);
        titleHeader.setText(stream.getName());

        final int memberCount = stream.getMember_count();
        final TextView membersHeader = (TextView) header.findViewById(R.id.beekeeper_stream_members);
        // The member line shows only for counts above 1; a count of 0 or 1 hides it.
        if (memberCount > 1) {
            membersHeader.setText(memberCount + " " + getResources().getString(R.string.title_members));
            membersHeader.setVisibility(View.VISIBLE);
        } else {
            membersHeader.setVisibility(View.GONE);
        }

        View header_info = header.findViewById(R.id.beekeeper_stream_header_info);

        //fix margins for pre lollipop
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) header_info.getLayoutParams();
            float elevation = getResources().getDimension(R.dimen.beekeeper_cell_elevation);
            // Side margins are minus the elevation and the top margin is minus 1.5 times it,
            // truncated toward zero; an elevation of 3px gives -3 on the sides and -4 on top.
            int margin_side = (int) (-1 * elevation);
            int margin_top = (int) (-1 * 1.5 * elevation);
            params.setMargins(margin_side, margin_top, margin_side, 0);
            header_info.setLayoutParams(params);
        }

        // Both branches set color, icon tint and shadow, so running this again on resume switches
        // cleanly between the image style and the theme-color style.
        if (!TextUtils.isEmpty(stream.getImage())) {
            ImageView imageView = (ImageView) header.findViewById(R.id.beekeeper_stream_header_image);
            header.findViewById(R.id.beekeeper_stream_header_image_container).setVisibility(View.VISIBLE);
            backend.getStreamImage(stream, imageView, 0f, false);

            int textColor = getResources().getColor(R.color.beekeeper_image_text);

            titleHeader.setTextColor(textColor);
            membersHeader.setTextColor(textColor);
            ((ImageView) header.findViewById(R.id.beekeeper_stream_ic_settings)).getDrawable().setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);

            // some small shadow
            membersHeader.setShadowLayer(2.0f, 1.0f, 1.0f, Color.BLACK);
            titleHeader.setShadowLayer(2.0f, 1.0f, 1.0f, Color.BLACK);
        } else {

            header_info.setBackgroundColor(colors.getMain());

            titleHeader.setTextColor(colors.getMainText());
            membersHeader.setTextColor(colors.getMainText());
            ((ImageView) header.findViewById(R.id.beekeeper_stream_ic_settings)).getDrawable().setColorFilter(colors.getMainText(), PorterDuff.Mode.SRC_ATOP);

            membersHeader.setShadowLayer(0, 0, 0, Color.BLACK);
            titleHeader.setShadowLayer(0, 0, 0, Color.BLACK);
        }

        View newPostLayout = header.findViewById(R.id.beekeeper_stream_new_post);

        // The new-post entry is shown only to users who may write; it opens the add-post screen
        // for this stream.
        if (stream.canWrite()) {
            newPostLayout.setVisibility(View.VISIBLE);
            newPostLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    beekeeperFragment.pushFragment(BeekeeperStreamAddPost.newInstance(stream));
                }
            });
        } else {
            newPostLayout.setVisibility(View.GONE);
        }

        if (stream.isOpen() || stream.hasActiveMembership()) {
            streamInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    beekeeperFragment.pushFragment(BeekeeperStreamSettings.newInstance(stream));
                }
            });
            streamInfo.findViewById(R.id.beekeeper_stream_ic_settings).setVisibility(View.VISIBLE);
        }

        View joinButton = header.findViewById(R.id.beekeeper_stream_join_button);

        // This header join button appears only for closed streams the user may join; the request's
        // result arrives in handleJoinStream.
        if (!stream.isOpen() && !stream.hasActiveMembership() && stream.canJoin()) {
            joinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    backend.joinStream(stream.getId());
                }
            });
            joinButton.setVisibility(View.VISIBLE);
        } else {
            joinButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAddPost(Post post) {
        // Only adding checks the stream id; new posts of this stream go to the top.
        if (adapter != null && post.getStreamid() == streamId) {
            adapter.insert(post, 0);
        }
    }

    @Override
    public void onRemovePost(Post post) {
        if (adapter != null) {
            adapter.remove(post);
        }
    }

    @Override
    public void onPostChanged(Post post) {
        if (adapter != null) {
            adapter.replaceById(post);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter listens on the bus only between onResume and onPause.
        bus.register(adapter);

        if (showJoin) {
            themeJoin();
        } else {
            stream.read();
            BeekeeperBoard.streamChanged(0);

            // Takes the board's copy for this id, so the header below shows the latest data.
            stream = BeekeeperBoard.getStream(streamId);

            // When isOutdated reports true, the posts are reloaded with an overlay; otherwise the
            // no-posts hint shows only if the adapter is empty.
            if (isOutdated()) {
                load(true);
            } else if (adapter.getItemCount() == 0) {
                view.findViewById(R.id.beekeeper_stream_no_posts).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.beekeeper_stream_no_posts).setVisibility(View.GONE);
            }

            updateHeader();
            adapter.notifyDataSetChanged();
            setSliding();
        }
    }

    @Override
    public String getTitle() {
        // With no rows laid out, a cached non-empty title is returned. Otherwise the title is
        // recomputed and cached: the stream name once the header has scrolled away, else the
        // configured name. A null list gives the configured name.
        if (noFirstChild() && !TextUtils.isEmpty(titleString)) {
            return titleString;
        } else {
            if (showStreamName()) {
                titleString = stream.getName();
            } else {
                titleString = beekeeperConfig.getName();
            }
        }
        return titleString;

    }

    @Override
    public void onPause() {
        super.onPause();

        bus.unregister(adapter);
    }

    /**
     * For a stream the user cannot read no request is sent, so the swipe spinner is stopped right
     * away, since no response would ever stop it.
     */
    private void load(boolean showOverlay) {
        if (stream.canRead()) {
            if (showOverlay) {
                beekeeperFragment.showLoadingOverlay();
            }
            backend.getStreamPosts(streamId);
        } else {
            swipe.setRefreshing(false);
        }
    }

    @Subscribe
    public void onEventRequestFinished(EventRequestFinished event) {
        // Events of any other request type are ignored.
        if (event.getType() == RequestType.STREAM_POSTS) {
            handleStreamPosts(event);
        } else if (event.getType() == RequestType.STREAM_POSTS_BEFORE) {
            handleStreamPostsBefore(event);
        } else if (event.getType() == RequestType.JOIN_STREAM) {
            handleJoinStream(event);
        }
    }

    /**
     * On success the join state is cleared, the stream is replaced with the response, the board is
     * told, and onBackPressed leaves this screen. An auth error the board handles ends here; other
     * errors dismiss the overlays and show a toast.
     */
    private void handleJoinStream(EventRequestFinished event) {
        if (event.isSuccess()) {
            showJoin = false;
            stream = (Stream) event.getResponse();
            BeekeeperBoard.streamChanged(stream);
            beekeeperFragment.onBackPressed();
        } else {
            if (BeekeeperBoard.handleAuthError(event.getError())) {
                return;
            }
            beekeeperFragment.dismissOverlays();
            Toast.makeText(activity, ErrorUtils.getErrorMessage(event.getError()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A failed page of older posts is dropped without a message; a successful one is appended to
     * the end.
     */
    private void handleStreamPostsBefore(EventRequestFinished event) {
        if (event.isSuccess()) {
            Post[] posts = (Post[]) event.getResponse();
            adapter.appendData(posts);
        }
    }

    /**
     * A full load replaces the data and resets the scroll listener with the new item count, so
     * paging starts again from the new last post, and it records lastLoad. A failure that is not
     * an auth error shows a failed overlay that retries with load(true) and sets lastLoad to 0.
     */
    private void handleStreamPosts(EventRequestFinished event) {
        if (event.isSuccess()) {
            swipe.setRefreshing(false);
            beekeeperFragment.dismissOverlays();
            Post[] posts = (Post[]) event.getResponse();
            adapter.setData(posts);
            scrollListener.reset(adapter.getItemCount());
            lastLoad = System.currentTimeMillis();
            setSliding();
        } else if (!BeekeeperBoard.handleAuthError(event.getError())) {
            swipe.setRefreshing(false);
            beekeeperFragment.showLoadingFailedOverlay(ErrorUtils.getErrorMessage(event.getError())).setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    load(true);
                }
            });
            lastLoad = 0;
        }
    }

    /**
     * Keeps the join screen's views in fields, because themeJoin uses them on later resumes. The
     * description is set only when it is non-empty.
     */
    private View showJoinScreen() {
        showJoin = true;

        view.findViewById(R.id.beekeeper_stream_join).setVisibility(View.VISIBLE);

        streamImage = (ImageView) view.findViewById(R.id.beekeeper_stream_image);
        title = (TextView) view.findViewById(R.id.beekeeper_stream_join_title);
        members = (TextView) view.findViewById(R.id.beekeeper_stream_join_members);
        description = (TextView) view.findViewById(R.id.beekeeper_stream_join_description);
        divider1 = view.findViewById(R.id.beekeeper_stream_join_divider1);
        divider2 = view.findViewById(R.id.beekeeper_stream_join_divider2);

        if (!TextUtils.isEmpty(stream.getImage())) {
            streamImage.setVisibility(View.VISIBLE);
            backend.getStreamImage(stream, streamImage, 0f, false);
        } else {
            view.findViewById(R.id.beekeeper_stream_join_image_overlay).setVisibility(View.GONE);
        }

        title.setText(stream.getName());
        final int memberCount = stream.getMember_count();
        if (memberCount > 1) {
            members.setText(memberCount + " " + getResources().getString(R.string.title_members));
            members.setVisibility(View.VISIBLE);
        } else {
            members.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(stream.getDescription())) {
            description.setText(stream.getDescription());
        }

        joinButton = view.findViewById(R.id.beekeeper_stream_only_join_button);

        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The join overlay is hidden and the list shown before the request finishes;
                // handleJoinStream handles the result.
                view.findViewById(R.id.beekeeper_stream_join).setVisibility(View.GONE);
                swipe.setVisibility(View.VISIBLE);
                backend.joinStream(stream.getId());
            }
        });


        return view;
    }

    /**
     * Restyles the join screen only when the stream has no image. If self-styling is allowed, the
     * default outlined button is swapped for a light or dark variant, chosen by isDarkMain.
     */
    private void themeJoin() {

        if (TextUtils.isEmpty(stream.getImage())) {
            int textColor = colors.getMainText();

            joinButton.setBackgroundResource(R.drawable.beekeeper_outlined_button);
            view.findViewById(R.id.beekeeper_stream_join).setBackgroundColor(colors.getMain());
            streamImage.setBackgroundColor(colors.getMain());

            if (beekeeperConfig.selfStylingAllowed()) {
                if (colors.isDarkMain()) {
                    joinButton.setBackgroundResource(R.drawable.beekeeper_outlined_button_light);
                } else {
                    joinButton.setBackgroundResource(R.drawable.beekeeper_outlined_button_dark);
                }
            }

            ((TextView) joinButton.findViewById(R.id.beekeeper_stream_only_join_button_text)).setTextColor(textColor);

            title.setTextColor(textColor);
            title.setShadowLayer(0, 0, 0, Color.BLACK);
            members.setTextColor(textColor);
            members.setShadowLayer(0, 0, 0, Color.BLACK);
            description.setTextColor(textColor);
            description.setShadowLayer(0, 0, 0, Color.BLACK);

            divider1.setBackgroundColor(textColor);
            divider2.setBackgroundColor(textColor);
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fills backend and beekeeperConfig from the application graph through the generated
        // inject adapter.
        ApplicationGraphUtils.inject(getActivity(), this);
    }
}
