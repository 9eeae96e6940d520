/*
 * Watches a RecyclerView and calls onLoadMore when the last visible item comes within threshold
 * items of the end. A loading flag blocks further calls until the item count rises above the count
 * recorded at the last load. reset sets that count and clears the flag.
 */
package ch.beekeeper.sdk.ui.adapters.scrolllisteners;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    private int previousCount = 0;
    private boolean loading = false;
    private int threshold;

    public EndlessScrollListener(int threshold) {
        this.threshold = threshold;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // The cast requires a LinearLayoutManager; any other layout manager throws.
        LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
        int count = layoutManager.getItemCount();
        // If a load adds no items, the flag stays set and no further load fires until reset.
        if (loading && count > previousCount) { // finished with loading
            Log.d("Stream", "loaded " + count);
            loading = false;
            previousCount = count;
        }
        // Example: threshold 5 and count 20 give a limit of 15, so the last visible position 16
        // triggers a load.
        if (!loading && layoutManager.findLastVisibleItemPosition() > count - threshold) { // load more
            Log.d("Stream", "load " + count);
            loading = true;
            onLoadMore();
        }
    }

    public void reset(int saved_count) {
        previousCount = saved_count;
        loading = false;
    }

    public abstract void onLoadMore();

}
