/*
 * Shows the likes of one comment, reusing the user list from BeekeeperUsers. newInstance stores
 * the comment id in the arguments, and onCreate reads it back and sets filterable to false. load
 * asks the backend for that comment's likes, and the result is handled as a GET_COMMENT_LIKES
 * request. Paging is off: loadMore finishes at once and there is no load-more result type.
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

public class BeekeeperCommentLikes extends BeekeeperUsers implements BusComponent {

    private static final String COMMENT_ID = "commentId";
    /**
     * Stays 0 if the fragment was created without a commentId argument, and load then requests
     * likes for id 0.
     */
    private int commentId;

    public static BeekeeperCommentLikes newInstance(int commentId){
        BeekeeperCommentLikes fragment = new BeekeeperCommentLikes();

        Bundle args = new Bundle();
        args.putInt(COMMENT_ID, commentId);

        fragment.setArguments(args);
        return fragment;
    }

    @Inject
    Backend backend;

    public BeekeeperCommentLikes() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filterable = false;
        Bundle args = getArguments();
        if (args != null && args.containsKey(COMMENT_ID)){
            commentId = args.getInt(COMMENT_ID);
        }
    }

    @Override
    protected RequestType getResultTypeLoad() {
        return RequestType.GET_COMMENT_LIKES;
    }

    @Override
    protected RequestType getResultTypeLoadMore() {
        // null because there is no result type for further pages.
        return null;
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_likes);
    }

    @Override
    protected void load(String filter) {
        // The filter is ignored; the whole list comes from one request by comment id.
        backend.getCommentLikes(commentId);
    }

    @Override
    protected void loadMore(int offset, String filter) {
        // Ends the load-more request at once with a null result.
        userAdapter.doneLoadMore(null);
    }

    @Override
    @Subscribe
    public void onEventRequestFinished(EventRequestFinished eventRequestFinished) {
        super.onEventRequestFinished(eventRequestFinished);
    }
}
