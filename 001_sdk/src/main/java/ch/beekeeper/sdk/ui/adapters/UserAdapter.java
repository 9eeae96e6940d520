/*
 * Adapts a list of Profile.User into rows showing display name, name extension and a round avatar,
 * plus loading and error rows built from layouts the caller supplies. When the base adapter asks
 * for more, loadMore turns the current row count into an offset and passes it, with the stored
 * query, to the subclass's abstract loadMore(offset, query), which must fetch the next batch and
 * add it to the data list. setQuery only stores the filter string for later loads and does not
 * reload anything itself.
 */
package ch.beekeeper.sdk.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ch.beekeeper.sdk.core.model.Profile;
import ch.beekeeper.sdk.core.network.Backend;
import ch.beekeeper.sdk.core.utils.ErrorUtils;
import ch.beekeeper.sdk.ui.R;

import java.util.ArrayList;

public abstract class UserAdapter extends EndlessScrollAdapter<Profile.User> {

    /**
     * Filter text sent with every page request; it starts empty and changes only through setQuery.
     */
    private String query = "";
    /**
     * Package-visible; getItemView uses it to load each user's round avatar into the row.
     */
    Backend backend;
    /**
     * Layout resource ids inflated for the loading row and for the error row.
     */
    private int loading_list_item;
    /**
     * The error layout must contain R.id.loading_failed_text and R.id.loading_failed_retry,
     * because getErrorView looks both up without null checks.
     */
    private int loadingerror_list_item;

    public UserAdapter(Context ctx, int layout_res, ArrayList<Profile.User> data, int loading_list_item, int loadingerror_list_item, Backend backend) {
        super(ctx, layout_res, data, true);
        this.loading_list_item = loading_list_item;
        this.loadingerror_list_item = loadingerror_list_item;
        this.backend = backend;
    }

    @Override
    public View getItemView(Profile.User user, int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A fresh row is inflated once and its child lookups are cached in a ViewHolder tag. A
        // recycled row reuses that tag, so any convertView passed back must be one this method
        // created.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.beekeeper_user, parent, false);
            holder = new ViewHolder();
            holder.display_name = (TextView) convertView.findViewById(R.id.beekeeper_user_display_name);
            holder.display_name_extension = (TextView) convertView.findViewById(R.id.beekeeper_user_display_name_extension);
            holder.avatar = (ImageView) convertView.findViewById(R.id.beekeeper_user_avatar);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // All three fields are set on every bind, so a recycled row never keeps the previous
        // user's name or avatar request.
        holder.display_name.setText(user.getDisplay_name());
        holder.display_name_extension.setText(user.getDisplay_name_extension());
        backend.getRoundAvatar(user.getAvatar(), holder.avatar);
        return convertView;
    }

    /**
     * Static, so a holder keeps no reference to the adapter.
     */
    private static class ViewHolder {
        TextView display_name;
        TextView display_name_extension;
        ImageView avatar;
    }

    @Override
    public View getLoadingView(ViewGroup parent) {
        // Inflated with attachToRoot false, so the caller adds the row to the parent.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(loading_list_item, parent, false);
    }

    @Override
    public View getErrorView(Exception error, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The message comes from ErrorUtils for the given exception, and the retry button calls
        // the inherited retryError.
        View errorView = inflater.inflate(loadingerror_list_item, parent, false);
        TextView tv = (TextView) errorView.findViewById(R.id.loading_failed_text);
        tv.setText(ErrorUtils.getErrorMessage(error));
        errorView.findViewById(R.id.loading_failed_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryError();
            }
        });
        return errorView;
    }

    @Override
    public void loadMore(Profile.User lastItem) {
        // The offset is the number of people already held, so the next page follows them: getCount()
        // also counts the loading row, which is there while more data is loaded. lastItem is not used.
        int offset = getCount() - 1;
        // Example: 20 users plus the loading row give getCount() 21, so the next request starts at
        // offset 20.
        loadMore(offset, query);
    }

    /**
     * load the next batch of data starting at offset and adding it to the array that is the data source
     *
     * @param offset the start of the batch to load
     */
    protected abstract void loadMore(int offset, String filter_query);

    /**
     * The new value takes effect on the next loadMore; rows already loaded stay as they are.
     */
    public void setQuery(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }
}
