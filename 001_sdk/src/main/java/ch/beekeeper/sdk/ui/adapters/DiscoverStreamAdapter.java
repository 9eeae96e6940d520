/*
 * Lists discoverable streams in a RecyclerView, on top of the header/footer base adapter, which
 * turns adapter positions into item indexes before calling onBindItemViewHolder. Each row shows
 * the name, an optional description, a member count and an optional image fetched through Backend.
 * A row with an image gets light, shadowed text over a background drawable, while a row without
 * one uses the default text color, no shadow and a transparent background. Taps on the whole row
 * and on its join button report the adapter position to the two listeners given to the
 * constructor. add and clear only change the backing list, so callers must notify the RecyclerView
 * afterwards.
 */
package ch.beekeeper.sdk.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.beekeeper.sdk.core.model.Stream;
import ch.beekeeper.sdk.core.network.Backend;
import ch.beekeeper.sdk.ui.R;
import ch.beekeeper.sdk.ui.adapters.clicklisteners.OnPositionClickListener;

import java.util.ArrayList;
import java.util.List;

public class DiscoverStreamAdapter extends HeaderFooterAdapter<Stream> {

    OnPositionClickListener itemClickListener;
    OnPositionClickListener joinClickListener;

    /**
     * Backing list read directly by getItemAt and getCount.
     */
    List<Stream> streams = new ArrayList<>();

    Backend backend;
    Context context;

    public DiscoverStreamAdapter(Context context, Backend backend, OnPositionClickListener itemClickListener, OnPositionClickListener joinClickListener) {
        this.context = context;
        this.backend = backend;
        this.itemClickListener = itemClickListener;
        this.joinClickListener = joinClickListener;
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.beekeeper_discover_stream, parent, false);

        return new ItemViewHolder(v);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemHolder = (ItemViewHolder)holder;
        Resources resources = context.getResources();
        // position is already an item index, because the base adapter subtracts the header offset.
        Stream stream = getItemAt(position);
        itemHolder.name.setText(stream.getName());
        if(TextUtils.isEmpty(stream.getDescription())) {
            itemHolder.description.setVisibility(View.GONE);
        } else {
            itemHolder.description.setText(stream.getDescription());
            itemHolder.description.setVisibility(View.VISIBLE);
        }
        // The member label appears only for counts above 1; 0 or 1 hides it.
        if(stream.getMember_count() > 1) {
            itemHolder.members.setVisibility(View.VISIBLE);
            // Example: 12 members gives "12 " followed by the label string.
            itemHolder.members.setText(stream.getMember_count()+" "+resources.getString(R.string.label_members));
        } else {
            itemHolder.members.setVisibility(View.GONE);
        }

        if(!TextUtils.isEmpty(stream.getImage())) {
            itemHolder.image.setVisibility(View.VISIBLE);
            // The corner radius dimension is converted from pixels to dp and doubled before being
            // passed to Backend. Example: 12 px at density 2 gives 6 dp, so 12 is passed.
            float radiusPx = resources.getDimension(R.dimen.beekeeper_cell_corner_radius);
            float density = resources.getDisplayMetrics().density;
            float cornerRadiusDp = (radiusPx/density) * 2;
            backend.getStreamImage(stream, itemHolder.image, cornerRadiusDp, false);

            // Colors, shadows and the background are set in both branches because holders are
            // reused, and a row without an image must not keep the styling of an earlier row that
            // had one.
            itemHolder.name.setTextColor(resources.getColor(R.color.beekeeper_image_text));
            itemHolder.members.setTextColor(resources.getColor(R.color.beekeeper_image_text));
            itemHolder.description.setTextColor(resources.getColor(R.color.beekeeper_image_text));
            itemHolder.container.setBackgroundResource(R.drawable.beekeeper_cell_stream_top);

            itemHolder.name.setShadowLayer(2, 1, 1, Color.BLACK);
            itemHolder.members.setShadowLayer(2, 1, 1, Color.BLACK);
            itemHolder.description.setShadowLayer(2, 1, 1, Color.BLACK);
        } else {
            itemHolder.image.setVisibility(View.GONE);
            itemHolder.container.setBackgroundColor(Color.TRANSPARENT);

            itemHolder.name.setTextColor(resources.getColor(R.color.beekeeper_default_text));
            itemHolder.members.setTextColor(resources.getColor(R.color.beekeeper_default_text));
            itemHolder.description.setTextColor(resources.getColor(R.color.beekeeper_default_text));

            // A shadow radius of 0 removes the shadow set by the image branch.
            itemHolder.name.setShadowLayer(0, 0, 0, Color.BLACK);
            itemHolder.members.setShadowLayer(0, 0, 0, Color.BLACK);
            itemHolder.description.setShadowLayer(0, 0, 0, Color.BLACK);
        }
    }

    @Override
    public Stream getItemAt(int position) {
        return streams.get(position);
    }

    @Override
    public int getCount() {
        return streams.size();
    }

    public void add(Stream stream) {
        streams.add(stream);
    }

    public void clear() {
        streams.clear();
    }

    /**
     * Inner, non-static class so that the click handlers can reach the adapter's context and
     * listeners; both listeners are called without a null check and must be set.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView name, members, description;
        private ImageView image;
        private View container;

        private ItemViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.beekeeper_stream_name);
            members = (TextView) view.findViewById(R.id.beekeeper_stream_members);
            description = (TextView) view.findViewById(R.id.beekeeper_stream_description);
            image = (ImageView) view.findViewById(R.id.beekeeper_stream_image);
            container = view.findViewById(R.id.beekeeper_stream_container);

            View join = view.findViewById(R.id.beekeeper_stream_join_button);
            LinearLayout.LayoutParams join_params = (LinearLayout.LayoutParams) join.getLayoutParams();
            // The join button gets a negative top margin equal to the corner radius in pixels,
            // pulling it up over the cell above. Example: a 16 px radius gives topMargin -16.
            int overlap = context.getResources().getDimensionPixelSize(R.dimen.beekeeper_cell_corner_radius);
            join_params.topMargin = -overlap;
            join.setLayoutParams(join_params);

            join.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition counts the header row when one is set, and can be
                    // RecyclerView.NO_POSITION while a layout is pending.
                    joinClickListener.onPositionClicked(getAdapterPosition());
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onPositionClicked(getAdapterPosition());
                }
            });
        }
    }
}
