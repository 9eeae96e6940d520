/*
 * Abstract data source for a gallery view. It supplies an item count and per-position item views,
 * plus a clearView hook for resetting an item view. One DataChangedListener slot is held, and
 * dataChanged notifies it only while a listener is registered.
 */
package ch.beekeeper.sdk.ui.adapters;

import android.view.View;
import android.view.ViewGroup;

import ch.beekeeper.sdk.core.listeners.DataChangedListener;

public abstract class GalleryAdapter {

    DataChangedListener dataChangedListener;

    public abstract int getCount();

    public abstract View getItemView(View convertView, ViewGroup parent, int position);

    public abstract void clearView(View itemView);

    public void registerDataChangedListener(DataChangedListener listener) {
        // Registering replaces any earlier listener; unregistering leaves dataChanged doing
        // nothing.
        dataChangedListener = listener;
    }

    public void unregisterDataChangedListener() {
        dataChangedListener = null;
    }

    public void dataChanged() {
        if(dataChangedListener != null) {
            dataChangedListener.dataChanged();
        }
    }
}
