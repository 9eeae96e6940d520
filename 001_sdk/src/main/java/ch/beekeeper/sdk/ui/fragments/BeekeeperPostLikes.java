/*
 * Lists the users who liked one post, reusing the BeekeeperUsers list with filtering turned off.
 * onCreate reads postId from the arguments, load asks Backend for that post's likes and ignores
 * the search term, and the finished request is handled by the inherited event handler.
 */
package ch.beekeeper.sdk.ui.fragments;

import android.os.Bundle;

import ch.beekeeper.sdk.core.bus.BusComponent;
import ch.beekeeper.sdk.core.network.Backend;
import ch.beekeeper.sdk.core.network.RequestType;
import ch.beekeeper.sdk.core.network.event.EventRequestFinished;
import ch.beekeeper.sdk.ui.R;

import com.squareup.otto.Subscribe;

import javax.inject.Inject;

public class BeekeeperPostLikes extends BeekeeperUsers implements BusComponent {
    private static final String POST_ID = "postId";

    public static BeekeeperPostLikes newInstance(int postId) {
        BeekeeperPostLikes fragment = new BeekeeperPostLikes();

        Bundle args = new Bundle();
        args.putInt(POST_ID, postId);
        fragment.setArguments(args);
        return fragment;
    }

    private int postId;

    @Inject
    Backend backend;

    public BeekeeperPostLikes() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        filterable = false;

        Bundle args = getArguments();

        if (args != null) {
            if (args.containsKey(POST_ID)) {
                postId = args.getInt(POST_ID);
            }
        }
    }

    @Override
    protected RequestType getResultTypeLoad() {
        return RequestType.GET_POST_LIKES;
    }

    @Override
    protected RequestType getResultTypeLoadMore() {
        return  null;
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_likes);
    }

    @Override
    protected void load(String searchterm) {
        backend.getPostLikes(postId);
    }

    /**
     * Likes come in one request, so loadMore tells the adapter at once that nothing more follows,
     * in line with the null load-more request type.
     */
    @Override
    protected void loadMore(int offset, String searchterm) {
        userAdapter.doneLoadMore(null);
    }

    @Override
    @Subscribe
    public void onEventRequestFinished(EventRequestFinished event) {
        super.onEventRequestFinished(event);
    }
}
