/*
 * Spinner adapter for streams. It inflates one layout for the closed spinner and another for the
 * dropdown rows, and caches each row's child views in a ViewHolder stored in the view's tag. Both
 * paths fill the name, unread badge and discover icon through populateView. The dropdown path also
 * calls the subclass's markCurrent so the selected stream can be highlighted.
 */
package ch.beekeeper.sdk.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.beekeeper.sdk.core.model.Stream;
import ch.beekeeper.sdk.ui.R;

public abstract class StreamSpinnerAdapter extends ArrayAdapter<Stream> {

    private int item_layout;
    private int dropdown_item_layout;

    /**
     * item_layout is also passed to ArrayAdapter, although getView inflates it directly.
     * populateView uses the name, unread and discover views without a null check, so both layouts
     * need those ids.
     */
    public StreamSpinnerAdapter(Context context, int item_layout, int dropdown_item_layout) {
        super(context, item_layout);
        this.item_layout = item_layout;
        this.dropdown_item_layout = dropdown_item_layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(item_layout, parent, false);
            holder = setViewHolder(convertView);
        } else {
            // A recycled view already holds its ViewHolder in its tag, placed there by
            // setViewHolder.
            holder = (ViewHolder) convertView.getTag();
        }
        populateView(holder, getItem(position));

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(dropdown_item_layout, parent, false);
            holder = setViewHolder(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        populateView(holder, getItem(position));
        // Runs on every dropdown bind. Rows are recycled, so an implementation that only sets the
        // mark on the current stream would leave that mark on reused rows.
        markCurrent(holder.background, holder.name, getItem(position));

        return convertView;
    }

    private ViewHolder setViewHolder(View convertView) {
        ViewHolder holder = new ViewHolder();
        holder.name = (TextView) convertView.findViewById(R.id.beekeeper_stream_name);
        holder.discover = (ImageView) convertView.findViewById(R.id.beekeeper_stream_discover);
        holder.unread = (TextView) convertView.findViewById(R.id.beekeeper_stream_unread);
        holder.background = convertView.findViewById(R.id.beekeeper_stream_background);
        convertView.setTag(holder);
        return holder;
    }

    /**
     * The unread badge caps at 20: 5 shows "5", 20 shows "20", 21 or more shows "20+", and 0 or
     * less hides the badge. The discover icon appears only for the stream whose id is -1.
     */
    private void populateView(ViewHolder holder, Stream item) {
        holder.name.setText(item.getName());
        int unread = item.getUnread();
        if (unread > 0) {
            String text = Integer.toString(Math.min(unread, 20));
            if (unread > 20) {
                text += "+";
            }
            holder.unread.setText(text);
            holder.unread.setVisibility(View.VISIBLE);
        } else {
            holder.unread.setVisibility(View.GONE);
        }
        if (item.getId() == -1) {
            holder.discover.setVisibility(View.VISIBLE);
        } else {
            holder.discover.setVisibility(View.GONE);
        }
    }

    /**
     * Adds a marked indicator to the dropdown item, which marks the current selected item.
     */
    public abstract void markCurrent(View background, TextView name, Stream item);

    private static class ViewHolder {
        TextView name;
        ImageView discover;
        TextView unread;
        View background;
    }
}
