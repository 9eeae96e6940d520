/*
 * Shows the posts of one stream that carry one label, with pull-to-refresh and paging as the user
 * scrolls. The stream id and label come in through the arguments from newInstance. A PostAdapter
 * is built once in onCreate, and requests go out through the injected Backend. Results return as
 * EventRequestFinished events and are told apart by request type: a STREAM_POSTS_BY_LABEL result
 * replaces the list, and a STREAM_POSTS_BY_LABEL_BEFORE result appends to it. Post changes made
 * elsewhere reach the adapter through the BeekeeperBoard listener, which stays registered from
 * onCreate to onDestroy.
 */
package ch.beekeeper.sdk.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.beekeeper.sdk.core.bus.BusComponent;
import ch.beekeeper.sdk.core.listeners.PostChangedListener;
import ch.beekeeper.sdk.core.model.Post;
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

import com.squareup.otto.Subscribe;

import java.util.Arrays;

import javax.inject.Inject;

/**
 * This internal fragment displays all posts of a stream that are labeled
 * with a specific label
 */
public class BeekeeperStreamByLabel extends BeekeeperBaseFragment implements BusComponent, PostChangedListener {

    private static final String STREAM_ID = "streamId";
    private static final String LABEL = "label";
    @Inject
    Backend backend;
    private RecyclerView list;
    private int streamId;
    private String label;
    private SwipeRefreshLayout swipe;
    private View view;
    private PostAdapter adapter;
    private EndlessScrollListener scrollListener;

    public static BeekeeperStreamByLabel newInstance(int streamId, String label) {
        BeekeeperStreamByLabel fragment = new BeekeeperStreamByLabel();
        Bundle args = new Bundle();
        args.putInt(STREAM_ID, streamId);
        args.putString(LABEL, label);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get stream id and label from parameters
        Bundle args = getArguments();
        // If the arguments or a key are missing, the field keeps its Java default, so streamId
        // stays 0 and label stays null; both then go into every backend request and into the
        // filter in onAddPost.
        if (args != null) {
            if (args.containsKey(STREAM_ID))
                this.streamId = args.getInt(STREAM_ID);
            if (args.containsKey(LABEL))
                this.label = args.getString(LABEL);
        }

        // Add post changed listener
        BeekeeperBoard.registerPostChangedListener(this);

        // Create item listener
        OnPostClickListener itemClickListener = new OnPostClickListener() {
            @Override
            public void onPositionClicked(int position, boolean commentReady) {
                // commentReady is handed unchanged to the comments screen.
                beekeeperFragment.pushFragment(BeekeeperStreamComments.newInstance(adapter.getItem(position), commentReady));
            }
        };

        // Create avatar listener
        OnPositionClickListener avatarClickListener = new OnPositionClickListener() {
            @Override
            public void onPositionClicked(int position) {
                // Opens the profile attached to the clicked post; the position is resolved through
                // the adapter, so it must still index the adapter's current data.
                beekeeperFragment.pushFragment(BeekeeperProfile.newInstance(adapter.getItem(position).getProfile()));
            }
        };

        // Create adapter
        adapter = new PostAdapter(activity, itemClickListener, avatarClickListener, label, backend);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate; without it the board would keep calling back into
        // a destroyed fragment.
        BeekeeperBoard.unregisterPostChangedListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.beekeeper_stream_by_label, container, false);

        // Initialize list
        list = (RecyclerView) view.findViewById(R.id.beekeeper_stream_list);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        // On a load-more request, the oldest shown post is taken as the adapter's last item. With
        // an empty adapter no request is sent, because there is no timestamp to page from.
        scrollListener = new EndlessScrollListener(5) {
            @Override
            public void onLoadMore() {
                Post oldest = null;
                if (adapter.getItemCount() > 0) {
                    oldest = adapter.getLastItem();
                }
                if (oldest != null) {
                    // Asks for 15 posts created before the oldest one. The answer comes back as a
                    // STREAM_POSTS_BY_LABEL_BEFORE event and is appended in
                    // handleResultStreamPostsByLabelBefore.
                    backend.getStreamPostsByLabelBefore(streamId, label, 15, oldest.getCreated());
                }
            }
        };
        list.setOnScrollListener(scrollListener);

        // Initialize SwipeRefreshLayout
        swipe = (SwipeRefreshLayout) view.findViewById(R.id.beekeeper_stream_swipe);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passes false because the swipe layout already shows its own spinner; the success
                // handler stops that spinner.
                load(false);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is on the bus only while this fragment is resumed, and onPause removes it
        // before calling super.
        bus.register(adapter);

        // Load posts if outdated
        if (isOutdated()) {
            // Reloads with the full overlay only when isOutdated says so. lastLoad, which is set
            // after each successful load, is what that check can use.
            load(true);
        }
    }

    @Override
    public void onPause() {
        bus.unregister(adapter);
        super.onPause();
    }

    @Override
    public String getTitle() {
        return label;
    }

    /**
     * Load posts with a specific label
     */
    private void load(boolean showOverlay) {
        if (showOverlay) {
            beekeeperFragment.showLoadingOverlay();
        }
        // Always fetches the newest 20 posts; the whole list is replaced when the result arrives,
        // so a refresh drops any pages loaded before.
        backend.getStreamPostsByLabel(streamId, label, 20);
    }

    @Subscribe
    public void onEventRequestFinished(EventRequestFinished event) {
        // Other request types are ignored, so events meant for other screens pass through
        // untouched.
        if (event.getType() == RequestType.STREAM_POSTS_BY_LABEL) {
            handleResultStreamPostsByLabel(event);

        } else if (event.getType() == RequestType.STREAM_POSTS_BY_LABEL_BEFORE) {
            handleResultStreamPostsByLabelBefore(event);
        }
    }

    /**
     * Handles result from getting initial posts with a specific label
     */
    private void handleResultStreamPostsByLabel(EventRequestFinished event) {

        // Check result
        if (event.isSuccess()) {

            // Dismiss overlay spinners
            beekeeperFragment.dismissOverlays();
            // Success clears both the overlay and the swipe spinner, since this handler serves
            // both the overlay load and the pull-to-refresh load.
            swipe.setRefreshing(false);

            // Set adapter data
            Post[] posts = (Post[]) event.getResponse();
            // The list is replaced, and the endless scroll listener is reset right after with the
            // new count so its paging starts from the fresh list size.
            adapter.setData(posts);

            // Reset scroll listener with the new item count
            scrollListener.reset(adapter.getItemCount());

            // Save last load time
            lastLoad = System.currentTimeMillis();
        } else if (!BeekeeperBoard.handleAuthError(event.getError())) {
            swipe.setRefreshing(false);
            // Runs only when handleAuthError did not take the error. Tapping the failure overlay
            // retries with the overlay shown.
            beekeeperFragment.showLoadingFailedOverlay(ErrorUtils.getErrorMessage(event.getError())).setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    load(true);
                }
            });
        }
    }

    /**
     * Handles result from getting further posts with a specific label
     */
    private void handleResultStreamPostsByLabelBefore(EventRequestFinished event) {

        // Check result
        if (event.isSuccess()) {

            // Dismiss overlay spinner
            swipe.setRefreshing(false);

            // Append adapter data
            Post[] posts = (Post[]) event.getResponse();
            // Appended pages also update lastLoad, so a page load pushes back the next outdated
            // reload in onResume.
            adapter.appendData(posts);

            // Reset scroll listener with the new item count
            scrollListener.reset(adapter.getItemCount());

            // Save last load time
            lastLoad = System.currentTimeMillis();
        }
    }

    @Override
    public void onAddPost(Post post) {
        // The null check covers callbacks that arrive after registration in onCreate but before
        // the adapter exists. A post of this stream that carries the label is inserted at the top.
        if (adapter != null && post.getStreamid() == streamId && Arrays.asList(post.getLabels()).contains(label)) {
            adapter.insert(post, 0);
        }
    }

    @Override
    public void onRemovePost(Post post) {
        if (adapter != null) {
            // Unlike onAddPost, removal is not filtered by stream or label; every removed post is
            // handed to the adapter.
            adapter.remove(post);
        }
    }

    @Override
    public void onPostChanged(Post post) {
        if (adapter != null) {
            // Changed posts are likewise passed on unfiltered, and the adapter matches them by id.
            adapter.replaceById(post);
        }
    }
}
