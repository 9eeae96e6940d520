/*
 * Lists the streams the user could join (group streams with no membership that allow joining),
 * taken from BeekeeperBoard's streams or from a fresh backend.getStreams() result. Request results
 * arrive from the bus in onEventRequestFinished and are split into stream-list handling and join
 * handling. Selecting a row pushes a stream fragment, and the join button calls
 * backend.joinStream. A successful join updates BeekeeperBoard, rebuilds the list and goes back.
 * The fragment registers for stream changes in onCreate and unregisters in onDestroy, and
 * streamChanged re-reads the streams.
 */
package ch.beekeeper.sdk.ui.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import ch.beekeeper.sdk.core.bus.BusComponent;
import ch.beekeeper.sdk.core.listeners.StreamChangedListener;
import ch.beekeeper.sdk.core.model.Stream;
import ch.beekeeper.sdk.core.network.Backend;
import ch.beekeeper.sdk.core.network.RequestType;
import ch.beekeeper.sdk.core.network.event.EventRequestFinished;
import ch.beekeeper.sdk.core.utils.ErrorUtils;
import ch.beekeeper.sdk.ui.BeekeeperBoard;
import ch.beekeeper.sdk.ui.R;
import ch.beekeeper.sdk.ui.adapters.DiscoverStreamAdapter;
import ch.beekeeper.sdk.ui.adapters.clicklisteners.OnPositionClickListener;

import com.squareup.otto.Subscribe;

import javax.inject.Inject;

/**
 * Discover streams view
 *
 */
public class BeekeeperDiscoverStreams extends BeekeeperStreamBase implements BusComponent, StreamChangedListener {

    @Inject
    Backend backend;

    /**
     * Maps each adapter position to that stream's index in the streams array. It is rebuilt
     * alongside the adapter in setData.
     */
    private SparseIntArray streamPositions = new SparseIntArray();
    private DiscoverStreamAdapter streamAdapter;
    private SwipeRefreshLayout swipe;
    private View view;
    /**
     * Set while a getStreams request is in flight so that load() does not send a second one. Both
     * the success path and the failure path reset it.
     */
    private boolean loading = false;
    private Stream[] streams;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so stream changes are received for the
        // fragment's whole lifetime, even while its view is destroyed.
        BeekeeperBoard.registerForStreamChanges(this);
        streams = BeekeeperBoard.getStreams();

        OnPositionClickListener itemClickListener = new OnPositionClickListener() {
            @Override
            public void onPositionClicked(int position) {
                beekeeperFragment.pushFragment(BeekeeperStream.newInstance(streamAdapter.getItem(position)));
            }
        };

        OnPositionClickListener joinClickListener = new OnPositionClickListener() {
            @Override
            public void onPositionClicked(int position) {
                backend.joinStream(streamAdapter.getItem(position).getId());
            }
        };

        // The adapter is created in onCreate rather than onCreateView, so it outlives view
        // recreation. Both listeners look up the clicked position in the adapter at click time.
        streamAdapter = new DiscoverStreamAdapter(getActivity(), backend, itemClickListener, joinClickListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BeekeeperBoard.unregisterForStreamChanges(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.beekeeper_discover_streams, container, false);
        list = (RecyclerView) view.findViewById(R.id.beekeeper_discover_stream_list);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(streamAdapter);
            setSliding();
        swipe = (SwipeRefreshLayout) view.findViewById(R.id.beekeeper_stream_swipe);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                load(false);
            }
        });
        // The refresh spinner's end offset is 1.5 times the stream selector height. For example, a
        // 40px height gives 60px.
        swipe.setProgressViewOffset(false, 0, (int) (1.5f * getResources().getDimension(R.dimen.beekeeper_stream_selector_height)));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming only rebuilds the list from the current streams array and makes no network
        // request.
        setData();
    }

    private void load(boolean showOverlay) {
        if (!loading) {
            loading = true;
            if (showOverlay) {
                beekeeperFragment.showLoadingOverlay();
            }
            backend.getStreams();
        }
    }

    @Subscribe
    public void onEventRequestFinished(EventRequestFinished event) {
        if (event.getType() == RequestType.STREAMS) {
            handleStreams(event);
        } else if (event.getType() == RequestType.JOIN_STREAM) {
            handleJoinStream(event);
        }
    }

    /**
     * A failed join shows its error as a toast, not the retry overlay used for loading, unless
     * handleAuthError takes the error.
     */
    private void handleJoinStream(EventRequestFinished event) {
        if (event.isSuccess()) {
            BeekeeperBoard.streamChanged((Stream) event.getResponse());
            setData();
            // Stream was joined, then we can go back
            beekeeperFragment.onBackPressed();
        }
        else if(!BeekeeperBoard.handleAuthError(event.getError())) {
            beekeeperFragment.dismissOverlays();
            Toast.makeText(activity, ErrorUtils.getErrorMessage(event.getError()), Toast.LENGTH_LONG).show();
        }
    }

    private void handleStreams(EventRequestFinished event) {
        if (event.isSuccess()) {
            beekeeperFragment.dismissOverlays();
            swipe.setRefreshing(false);
            streams = (Stream[]) event.getResponse();
            setData();
            loading = false;
            lastLoad = System.currentTimeMillis();
        } else {
            // loading and the spinner are reset before the auth check, so they are cleared even
            // when handleAuthError takes the error.
            loading = false;
            swipe.setRefreshing(false);
            if (!BeekeeperBoard.handleAuthError(event.getError())) {
                beekeeperFragment.showLoadingFailedOverlay(ErrorUtils.getErrorMessage(event.getError())).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        load(true);
                    }
                });
                lastLoad = 0;
            }
        }
    }

    /**
     * Rebuilds the adapter from scratch. For example, streams [member group, joinable group,
     * joinable group] yields two rows, with positions 0→1 and 1→2.
     */
    private void setData() {
        if (streamAdapter != null) {
            streamAdapter.clear();
            streamPositions.clear();
            for (int i = 0; i < streams.length; i++) {
                // Only groups that we might join via discover
                if (streams[i].isGroup() && streams[i].hasNoMembership() && streams[i].canJoin()) {
                    streamAdapter.add(streams[i]);
                    streamPositions.put(streamAdapter.getCount() - 1, i);
                }
            }
            // notifyDataSetChanged is called once after all adds, and setSliding is then applied
            // again for the new contents.
            streamAdapter.notifyDataSetChanged();
            setSliding();
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_discover);
    }

    @Override
    public void streamChanged(int id) {
        // Any change, whatever its id, re-reads all streams from BeekeeperBoard and rebuilds the
        // list.
        streams = BeekeeperBoard.getStreams();
        setData();
    }
}
