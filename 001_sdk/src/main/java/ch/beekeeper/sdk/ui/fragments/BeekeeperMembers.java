/*
 * Reuses the inherited user list and swaps only its data source. load and loadMore ask the backend
 * for one stream's members, and the two result types tell the inherited event handler which bus
 * results belong to this list. The stream id travels in the arguments and is read in onCreate.
 */
package ch.beekeeper.sdk.ui.fragments;

import android.os.Bundle;

import ch.beekeeper.sdk.core.bus.BusComponent;
import ch.beekeeper.sdk.core.network.RequestType;
import ch.beekeeper.sdk.core.network.event.EventRequestFinished;
import ch.beekeeper.sdk.ui.R;

import com.squareup.otto.Subscribe;

/**
 * The members of one stream, searchable and paged like the user directory. Opened from the
 * stream settings.
 */
public class BeekeeperMembers extends BeekeeperUsers implements BusComponent {
    private static final String STREAM_ID = "streamId";

    private int streamId;

    public static BeekeeperMembers newInstance(int streamId) {
        BeekeeperMembers fragment = new BeekeeperMembers();
        Bundle args = new Bundle();
        args.putInt(STREAM_ID, streamId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stream id comes from the arguments that newInstance sets.
        streamId = getArguments().getInt(STREAM_ID);
    }

    @Override
    public String getTitle() {
        return getString(R.string.beekeeper_title_members);
    }

    @Override
    protected void load(String query) {
        // The first page asks with 40, later pages with 20 from the given offset, both with the
        // current query.
        backend.getMembers(streamId, 40, query);
    }

    @Override
    protected void loadMore(int offset, String query) {
        backend.getMembers(streamId, 20, offset, query);
    }

    @Override
    protected RequestType getResultTypeLoad() {
        return RequestType.GET_MEMBERS;
    }

    @Override
    protected RequestType getResultTypeLoadMore() {
        return RequestType.GET_MEMBERS_MORE;
    }

    @Override
    @Subscribe
    public void onEventRequestFinished(EventRequestFinished event) {
        // Otto finds @Subscribe methods only on the registered object's own class.
        super.onEventRequestFinished(event);
    }
}
