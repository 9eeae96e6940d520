/*
 * Abstract data source for a flow-style layout. It supplies an item count, per-position item views
 * and an optional abbreviation view, which defaults to null. One DataChangedListener slot is held,
 * and dataChanged forwards to it only while a listener is registered.
 */
package ch.beekeeper.sdk.ui.adapters;

import android.view.View;
import android.view.ViewGroup;

import ch.beekeeper.sdk.core.listeners.DataChangedListener;

public abstract class FlowLayoutAdapter {

    DataChangedListener dataChangedListener;

    public abstract int getCount();

    public abstract View getItemView(View convertView, ViewGroup parent, int position);

    public View getAbbreviationView(ViewGroup parent) {
        // null means no abbreviation view is offered.
        return null;
    }

    public void registerDataChangedListener(DataChangedListener listener) {
        // Registering replaces any earlier listener, since only one is kept.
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
