/*
 * Extends ArrayAdapter with one extra loading row, either after the last item or before the first,
 * and requests more data when the user scrolls near that end. Loading moves through a small state
 * machine. startLoadingMore goes from NOT_LOADING to LOADING and calls the subclass's loadMore
 * with the boundary item. doneLoadMore returns the state to NOT_LOADING, and loadMoreError moves
 * it to ERROR, after which retryError can start again. An empty or null page clears hasMoreData,
 * which removes the extra row and stops further loads until clear is called. Subclasses supply the
 * item, loading and error views and the loadMore request.
 */
package ch.beekeeper.sdk.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public abstract class EndlessScrollAdapter<T> extends ArrayAdapter<T> {

    private enum LoadingState {
        NOT_LOADING, LOADING, ERROR
    }

    private boolean hasMoreData = true;
    private boolean appendEnd;
    private LoadingState loadingState = LoadingState.NOT_LOADING;
    /**
     * The same list instance that the ArrayAdapter holds, kept so that prepending can insert at
     * index 0 and the boundary item can be read directly.
     */
    private List<T> objects;
    private Exception error = null;

    EndlessScrollAdapter(Context context, int layout_resource, List<T> objects, boolean append_at_end) {
        super(context, layout_resource, objects);
        this.appendEnd = append_at_end;
        this.objects = objects;
    }

    @Override
    public T getItem(int position) {
        // When loading at the start, row 0 is the loading row, so item positions shift by one.
        // Example: with more data pending, row 3 maps to item 2.
        if(!appendEnd) {
            if (hasMoreData()) {
                position--;
            }
        } else  {
            // When appending, the loading row's index equals the item count, and it is clamped to
            // the last item. Example: with 5 items, row 5 maps to item 4.
            if (position >= super.getCount()){
                position = super.getCount() -1;
            }
        }
        return super.getItem(position);
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        // The extra row exists only when the list is non-empty, so an empty adapter shows no rows
        // and getView never starts a load by itself.
        if(hasMoreData() && count > 0) {
            count++;    // plus 1 for loading view
        }
        return count;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only the loading row is disabled, and only while more data is expected.
        return !hasMoreData() || (appendEnd && position != getCount() -1) || (!appendEnd && position != 0);
    }

    @Override
    public void clear() {
        super.clear();
        hasMoreData = true;
        error = null;
        loadingState = LoadingState.NOT_LOADING;
    }

    @Override
    public int getItemViewType(int position) {
        // IGNORE_ITEM_VIEW_TYPE keeps the loading and error views out of view recycling, so they
        // are never handed to getItemView as convertView.
        return hasMoreData() && ((appendEnd && position == getCount()-1) || (!appendEnd && position == 0))  ? IGNORE_ITEM_VIEW_TYPE : 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        if(appendEnd) {
            /* Start loading when near end */
            if(position > getCount() -3) {
                startLoadingMore();
            }
        } else {
            /* Start loading when near beginning */
            if(position < 3) {
                startLoadingMore();
            }
        }

        /* If this is the loading position and there is more data inflate the loading or error view */
        if (hasMoreData() && ((appendEnd && position == getCount()-1) || (!appendEnd && position == 0))) {
            if (loadingState == LoadingState.ERROR) {
                return getErrorView(error, parent);
            } else {
                return getLoadingView(parent);
            }

        } else {
            return getItemView(getItem(position), position, convertView, parent);
        }
    }

    protected boolean hasMoreData() {
        return hasMoreData;
    }

    private void startLoadingMore() {
        // The guard prevents duplicate requests while one is pending, and after an error until
        // retryError resets the state.
        if (loadingState == LoadingState.NOT_LOADING && hasMoreData()) {
            loadingState = LoadingState.LOADING;
            error = null;
            if(appendEnd) {
                loadMore(objects.get(objects.size() - 1));
            } else {
                loadMore(objects.get(0));
            }

            // Notifies the list so that the loading row is redrawn; any error from the previous
            // attempt has just been cleared.
            notifyDataSetChanged();
        }
    }

    public abstract View getLoadingView(ViewGroup parent);

    public abstract View getErrorView(Exception exception, ViewGroup parent);

    public abstract View getItemView(T object, int position, View convertView, ViewGroup parent);

    public abstract void loadMore(T last_item);

    public void doneLoadMore(T[] data) {
        loadingState = LoadingState.NOT_LOADING;
        // An empty or null page ends paging, which removes the loading row at the next count.
        if (data == null || data.length == 0) {
            hasMoreData = false;
        } else {
            if(appendEnd) {
                for (T item : data) {
                    add(item);
                }
            } else {
                for (T item : data) {
                    // Each item is inserted at index 0, which reverses the page: [a, b] ends up as
                    // b, a, followed by the old items. The ArrayAdapter add is bypassed here, so
                    // the notify below is what refreshes the list.
                    objects.add(0, item);
                }
            }
        }
        notifyDataSetChanged();
    }

    public void loadMoreError(Exception error) {
        this.error = error;
        loadingState = LoadingState.ERROR;
        notifyDataSetChanged();
    }

    public void retryError() {
        // Only acts from ERROR; in any other state the call does nothing.
        if (loadingState == LoadingState.ERROR) {
            loadingState = LoadingState.NOT_LOADING;
            startLoadingMore();
        }
    }
}
