/*
 * EndlessScrollListener with a threshold of five whose load request does nothing.
 */
package ch.beekeeper.sdk.ui.adapters.scrolllisteners;

public class StreamOnScrollListener extends EndlessScrollListener {

    public StreamOnScrollListener() {
        super(5);
    }

    @Override
    public void onLoadMore() {

    }
}
