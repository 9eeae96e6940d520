/*
 * Shows a searchable list of users and loads it through requests that subclasses supply. onCreate
 * builds a UserAdapter whose page requests go to the abstract loadMore. onCreateView wires up the
 * list, item taps that open a profile, and a search box that reloads at once on submit or 500 ms
 * after the last keystroke. Finished requests arrive as EventRequestFinished events and are routed
 * by request type, either to replace the list or to append a page. onResume registers the adapter
 * on the bus and reloads when isOutdated says so, and onPause unregisters it.
 */
package ch.beekeeper.sdk.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import ch.beekeeper.sdk.core.config.BeekeeperConfig;
import ch.beekeeper.sdk.core.model.Profile;
import ch.beekeeper.sdk.core.network.Backend;
import ch.beekeeper.sdk.core.network.RequestType;
import ch.beekeeper.sdk.core.network.event.EventRequestFinished;
import ch.beekeeper.sdk.core.utils.ErrorUtils;
import ch.beekeeper.sdk.ui.R;
import ch.beekeeper.sdk.ui.adapters.UserAdapter;

import java.util.ArrayList;

import javax.inject.Inject;

/**
 * Subclasses choose the requests: load and loadMore send them, and the two getResultType methods
 * name the RequestType values whose finished events this fragment handles.
 */
public abstract class BeekeeperUsers extends BeekeeperBaseFragment {

    @Inject
    BeekeeperConfig beekeeperConfig;

    @Inject
    Backend backend;

    /**
     * Holds the rows and the current query; load() reads the query from here, not from the search
     * box.
     */
    UserAdapter userAdapter;

    private View view;

    /**
     * Read only in onCreateView, so a subclass must set it before the view is built; false hides
     * the search box.
     */
    protected boolean filterable = true;

    private SearchView searchView;

    /**
     * Bound to the looper of the thread that creates the fragment; debounced searches run there.
     */
    private Handler handler = new Handler();
    /**
     * Reposted on each keystroke, so only the last change within 500 ms triggers a load.
     */
    private Runnable loadQuery = new Runnable() {
        @Override
        public void run() {
            load();
        }
    };

    /**
     * Events of any other type are ignored, and if both result-type methods return the same type,
     * only the load branch runs.
     */
    public void onEventRequestFinished(EventRequestFinished event) {
        if (event.getType() == getResultTypeLoad()) {
            if (event.isSuccess()) {
                handleSuccessLoad(event);
            } else {
                handleErrorLoad(event);
            }
        } else if (event.getType() == getResultTypeLoadMore()) {
            if (event.isSuccess()) {
                handleSuccessLoadMore(event);
            } else {
                handleErrorLoadMore(event);
            }
        }
    }

    private void handleErrorLoad(EventRequestFinished event) {
        // The failure overlay's click shows the loading overlay again and retries with the
        // adapter's current query.
        beekeeperFragment.showLoadingFailedOverlay(ErrorUtils.getErrorMessage(event.getError())).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                beekeeperFragment.showLoadingOverlay();
                load();
            }
        });
    }

    private void handleSuccessLoad(EventRequestFinished event) {
        // The response is cast to Profile.User[]; a load replaces the whole list, and an empty
        // array shows the no-users text instead of rows.
        Profile.User[] users = (Profile.User[]) event.getResponse();
        beekeeperFragment.dismissOverlays();
        userAdapter.clear();
        if (users.length == 0) {
            view.findViewById(R.id.beekeeper_no_users_found).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.beekeeper_no_users_found).setVisibility(View.GONE);
            userAdapter.addAll(users);
        }
        userAdapter.notifyDataSetChanged();
        // lastLoad is set only on a successful full load, never on errors or pages.
        lastLoad = System.currentTimeMillis();
    }

    private void handleErrorLoadMore(EventRequestFinished event) {
        userAdapter.loadMoreError(event.getError());
    }

    private void handleSuccessLoadMore(EventRequestFinished event) {
        Profile.User[] data = (Profile.User[]) event.getResponse();
        userAdapter.doneLoadMore(data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Default loading rows; with self-styling allowed, a dark background picks the light
        // variants and a light one the dark variants, so the rows contrast with it.
        int loading_list_item = R.layout.beekeeper_loading_list_item;
        int loadingerror_list_item = R.layout.beekeeper_loadingerror_list_item;
        if (beekeeperConfig.selfStylingAllowed()) {
            if (colors.isDarkBackground()) {
                loading_list_item = R.layout.beekeeper_loading_list_item_light;
                loadingerror_list_item = R.layout.beekeeper_loadingerror_list_item_light;
            } else {
                loading_list_item = R.layout.beekeeper_loading_list_item_dark;
                loadingerror_list_item = R.layout.beekeeper_loadingerror_list_item_dark;
            }
        }
        // The anonymous subclass sends the adapter's page requests, with their offset and query,
        // to this fragment's abstract loadMore.
        userAdapter = new UserAdapter(activity, R.layout.beekeeper_user, new ArrayList<>(), loading_list_item, loadingerror_list_item, backend) {
            @Override
            protected void loadMore(int offset, String query) {
                BeekeeperUsers.this.loadMore(offset, query);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.beekeeper_users, container, false);
        ListView userList = (ListView) view.findViewById(R.id.beekeeper_user_list);
        userList.setAdapter(userAdapter);
        userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tap positions map straight to adapter items, since no header views are added to
                // this list.
                beekeeperFragment.pushFragment(BeekeeperProfile.newInstance(userAdapter.getItem(position).getProfile()));
            }
        });
        searchView = (SearchView) view.findViewById(R.id.beekeeper_user_search);
        if (filterable) {
            searchView.setQueryHint(getResources().getString(R.string.placeholder_search_userdirectory));
            searchView.setIconifiedByDefault(false);
            // The search box's inner text field is reached only by walking its child views.
            changeSearchViewTextColor(searchView);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submit hides the keyboard, cancels any pending debounced load and loads at
                    // once, so the same query is not fetched twice.
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    userAdapter.setQuery(query);
                    handler.removeCallbacks(loadQuery);
                    load();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    userAdapter.setQuery(query);
                    handler.removeCallbacks(loadQuery);
                    // Each change restarts the 500 ms delay; typing 'ann' quickly gives one load
                    // for 'ann' rather than three.
                    handler.postDelayed(loadQuery, 500);
                    return true;
                }
            });
        } else {
            searchView.setVisibility(View.GONE);
        }
        ((TextView) view.findViewById(R.id.beekeeper_no_users_found)).setTextColor(colors.getBackgroundText());
        return view;
    }

    /**
     * Uses the adapter's stored query, which the search listeners and onResume keep in step with
     * the search box.
     */
    private void load() {
        load(userAdapter.getQuery());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter listens on the bus only between onResume and onPause.
        bus.register(userAdapter);
        // Re-reads the search text before any reload, so a query restored into the box is what
        // gets loaded.
        userAdapter.setQuery(searchView.getQuery().toString());
        if (isOutdated()) {
            beekeeperFragment.showLoadingOverlay();
            load();
        }
    }

    @Override
    public void onPause() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        // Pairs with the register in onResume; the keyboard is hidden first using this fragment's
        // root view token.
        bus.unregister(userAdapter);
        super.onPause();
    }

    /**
     * Walks the view tree depth-first and colours every TextView it finds; other leaf views are
     * left alone, and a null view ends that branch.
     */
    private void changeSearchViewTextColor(View view) {
        if (view != null) {
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                textView.setTextColor(getResources().getColor(R.color.beekeeper_default_text));
                textView.setHintTextColor(getResources().getColor(R.color.beekeeper_default_text_inactive));
            } else if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    changeSearchViewTextColor(viewGroup.getChildAt(i));
                }
            }
        }
    }

    /**
     * Called by the adapter with the next page's offset and the current query; its finished event
     * is handled only if its type equals getResultTypeLoadMore().
     */
    protected abstract void loadMore(int offset, String query);

    protected abstract RequestType getResultTypeLoad();

    protected abstract RequestType getResultTypeLoadMore();

    /**
     * Starts a full load; only finished events whose type equals getResultTypeLoad() reach the
     * load handlers.
     */
    protected abstract void load(String query);

}
