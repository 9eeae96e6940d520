/*
 * Wraps a subclass's items in a RecyclerView adapter with an optional header view before them and
 * an optional footer view after them. Positions are laid out as the header at 0 when one is set,
 * then the items, then the footer right after the last item. getItemViewType classifies each
 * position. onCreateViewHolder wraps the stored header or footer view, or asks the subclass for an
 * item holder. onBindViewHolder leaves the header and footer untouched and removes the header
 * offset before calling onBindItemViewHolder.
 */
package ch.beekeeper.sdk.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public abstract class HeaderFooterAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 2;

    /**
     * null means absent; hasHeader and hasFooter test exactly this.
     */
    private View headerView;
    private View footerView;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder;

        if (viewType == TYPE_HEADER) {
            // The same stored View is wrapped each time a header holder is created.
            viewHolder = new HeaderViewHolder(headerView);
        } else if(viewType == TYPE_FOOTER) {
            viewHolder = new FooterViewHolder(footerView);
        } else  if(viewType == TYPE_ITEM){
            viewHolder = getItemViewHolder(parent);
        } else {
            // Only the three type constants produced by getItemViewType are expected here.
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }

        return viewHolder;
    }

    public abstract RecyclerView.ViewHolder getItemViewHolder(ViewGroup parent);

    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof HeaderViewHolder) {
            // header is static
        } else if (holder instanceof FooterViewHolder) {
            // footer is static
        } else {
            // Example: with a header, adapter position 3 binds item 2.
            onBindItemViewHolder(holder, hasHeader() ? position - 1 : position);
        }
    }

    @Override
    public int getItemCount() {
        // Example: 5 items with both a header and a footer give 7 positions.
        int itemCount = getCount();
        if (hasHeader()) {
            itemCount++;
        }
        if(hasFooter()) {
            itemCount++;
        }
        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {

        if (isHeader(position)) {

            return TYPE_HEADER;

        } else if (isFooter(position)) {
            return TYPE_FOOTER;

        }
        return TYPE_ITEM;
    }

    /**
     * Returns null for the header position and otherwise shifts past the header before asking the
     * subclass.
     */
    public T getItem(int position) {
        if (hasHeader()) {
            if(position == 0) {
                return null;
            }
            position--;
        }
        return getItemAt(position);
    }

    public abstract T getItemAt(int position);

    public abstract int getCount();

    private boolean isHeader(int position) {
        return position == 0 && hasHeader();
    }

    private boolean hasHeader() {
        return headerView != null;
    }

    private boolean isFooter(int position) {
        int itemCount = getCount();
        if(hasHeader()) {
            itemCount++;
        }
        // The footer sits at the item count plus the header. Example: a header and 5 items put the
        // footer at position 6.
        return position == itemCount && hasFooter();
    }

    private boolean hasFooter() {
        return footerView != null;
    }

    /**
     * Replaces the current header, and null removes it; callers must notify the RecyclerView
     * because positions shift.
     */
    public void addHeaderView(View header) {
        headerView = header;
    }

    public void addFooterView(View footer) {
        footerView = footer;
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View view) {
            super(view);
        }
    }

    static class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View view) {
            super(view);
        }
    }
}
