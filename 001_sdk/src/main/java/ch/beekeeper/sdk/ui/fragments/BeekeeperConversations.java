/*
 * Shows the user's conversations in a list, filled by backend.getAllConversations() and refreshed
 * by a swipe or when the fragment resumes outdated. The backend and notificationHelper fields are
 * set by the injection adapter, which then injects the base fragment's members. Loading is
 * asynchronous: load() only sends the request, and onEventRequestFinished receives the result from
 * the bus and either replaces the adapter contents or shows a retry overlay. Tapping a row clears
 * its unread count and pushes a messages fragment for that conversation, while paged results are
 * handed to the adapter.
 */
package ch.beekeeper.sdk.ui.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import ch.beekeeper.sdk.core.bus.BusComponent;
import ch.beekeeper.sdk.core.model.Conversation;
import ch.beekeeper.sdk.core.network.Backend;
import ch.beekeeper.sdk.core.network.RequestType;
import ch.beekeeper.sdk.core.network.event.EventRequestFinished;
import ch.beekeeper.sdk.core.utils.ErrorUtils;
import ch.beekeeper.sdk.core.utils.StringFormatter;
import ch.beekeeper.sdk.core.utils.StringUtils;
import ch.beekeeper.sdk.ui.BeekeeperBoard;
import ch.beekeeper.sdk.ui.R;
import ch.beekeeper.sdk.ui.adapters.ConversationAdapter;
import ch.beekeeper.sdk.ui.clicklisteners.BeekeeperAvatarOnClickListener;
import ch.beekeeper.sdk.ui.utils.BeekeeperNotificationHelper;
import ch.beekeeper.sdk.ui.utils.IconFilter;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;

import javax.inject.Inject;

public class BeekeeperConversations extends BeekeeperBaseFragment implements BusComponent {

    /**
     * Set by member injection, and onCreateView passes it into the adapter, so it must be injected
     * before the view is created.
     */
    @Inject
    Backend backend;
    @Inject
    BeekeeperNotificationHelper notificationHelper;

    private ListView list;
    private ConversationAdapter adapter;
    private View view;
    private SwipeRefreshLayout swipe;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.beekeeper_conversation_overview, container, false);
        IconFilter.applyFilter(getResources(), R.drawable.beekeeper_go_to);
        list = (ListView) view.findViewById(R.id.beekeeper_conversation_list);
        // The adapter is built once per fragment instance, so its loaded conversations survive
        // view recreation and each new ListView is bound to the same adapter.
        if (adapter == null) {
            // Besides the row layout, the adapter gets layouts and view ids for loading and
            // loading-error rows, plus the backend. It starts from an empty list that
            // onEventRequestFinished fills.
            adapter = new ConversationAdapter(activity, R.layout.beekeeper_conversation, new ArrayList<Conversation>(), R.layout.beekeeper_loading_list_item,
                                              R.layout.beekeeper_loadingerror_list_item, R.id.loading_failed_text, R.id.loading_failed_retry, backend) {
                @Override
                public void setupItemView(View convertView, Conversation conversation) {
                    TextView name = (TextView) convertView.findViewById(R.id.beekeeper_conversation_title);
                    name.setText(conversation.getName());
                    ((TextView) convertView.findViewById(R.id.beekeeper_conversation_snippet)).setText(StringFormatter.removeNewLines(conversation.getSnippet()));
                    ((TextView) convertView.findViewById(R.id.beekeeper_conversation_time))
                                          .setText(getTimeString(conversation.getModified().getTime()));
                    TextView counter = (TextView) convertView.findViewById(R.id.beekeeper_conversation_new_counter);
                    // Unread conversations show the counter and use the normal title color, and
                    // read ones hide it and use the inactive color. An unread count set to 0 on
                    // click changes both on the next redraw.
                    if (conversation.getUnread() > 0) {
                        counter.setVisibility(View.VISIBLE);
                        name.setTextColor(getResources().getColor(R.color.beekeeper_default_text));
                    } else {
                        counter.setVisibility(View.GONE);
                        name.setTextColor(getResources().getColor(R.color.beekeeper_default_text_inactive));
                    }

                    // Visibility is set in both branches because list row views are recycled and
                    // may still carry the previous row's state.
                    if(conversation.isReplied()) {
                        convertView.findViewById(R.id.beekeeper_conversation_replied).setVisibility(View.VISIBLE);
                    } else {
                        convertView.findViewById(R.id.beekeeper_conversation_replied).setVisibility(View.GONE);
                    }
                }

                // When formatTimeSinceNew returns a relative string, its unit placeholders are
                // swapped for localized labels. For example, "5%m+" would become 5 followed by the
                // label_minutes text.
                public String getTimeString(long date) {
                    String time = StringUtils.formatTimeSinceNew(date);
                    // no relative time available, fall back to a localized date
                    if (TextUtils.isEmpty(time)) {
                        final Calendar calDate = Calendar.getInstance();
                        calDate.setTimeInMillis(date);
                        time = StringUtils.localFromDate(calDate, activity);
                    }
                    else {
                        // The "-" and "+" variants choose between label_minute and label_minutes,
                        // and likewise for hours.
                        time = time.replace("%s", getString(R.string.label_seconds));
                        time = time.replace("%m-", getString(R.string.label_minute));
                        time = time.replace("%m+", getString(R.string.label_minutes));
                        time = time.replace("%h-", getString(R.string.label_hour));
                        time = time.replace("%h+", getString(R.string.label_hours));
                        time = time.replace("%d", getString(R.string.label_days));
                    }
                    return time;
                }
            };
        }

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // The unread count is cleared locally before navigating, so the row is drawn as
                // read when onResume only calls notifyDataSetChanged instead of reloading.
                adapter.getItem(pos).setUnread(0);
                beekeeperFragment.pushFragment(BeekeeperMessages.newInstance(adapter.getItem(pos)));
            }
        });
        list.setAdapter(adapter);
        adapter.setOnAvatarClickListener(new BeekeeperAvatarOnClickListener(beekeeperFragment));
        swipe = (SwipeRefreshLayout) view.findViewById(R.id.beekeeper_conversations_swipe);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull to refresh reloads without the loading overlay, because the swipe spinner
                // already shows progress.
                load(false);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is on the bus only while resumed. onPause unregisters it, so it gets no
        // events while paused.
        bus.register(adapter);
        // Message notifications are cleared each time this list is resumed.
        notificationHelper.removeMessageNotifications();
        // A full reload with the overlay happens only when the inherited isOutdated check says so.
        // Otherwise the cached rows are just redrawn, so local changes such as a cleared unread
        // count become visible.
        if (isOutdated()) {
            load(true);
        } else {
            adapter.notifyDataSetChanged();
            list.refreshDrawableState();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(adapter);
    }

    /**
     * Only starts the request. The result comes back later through onEventRequestFinished.
     */
    private void load(boolean showOverlay) {
        if (showOverlay) {
            beekeeperFragment.showLoadingOverlay();
        }
        backend.getAllConversations();
    }

    @Subscribe
    public void onEventRequestFinished(EventRequestFinished event) {
        // Only GET_ALL_CONVERSATIONS and GET_LIMITED_CONVERSATIONS results are acted on, and other
        // request types are ignored.
        if (event.getType() == RequestType.GET_ALL_CONVERSATIONS) {
            if (event.isSuccess()) {
                Conversation[] data = (Conversation[]) event.getResponse();
                beekeeperFragment.dismissOverlays();
                swipe.setRefreshing(false);
                // On success the whole list is replaced, not merged: the adapter is cleared and
                // each returned conversation is added in response order.
                adapter.clear();
                for (Conversation c : data) {
                    adapter.add(c);
                }
                // lastLoad is stamped with the current time only after a successful load.
                lastLoad = System.currentTimeMillis();
            } else if(!BeekeeperBoard.handleAuthError(event.getError())) {
                // When handleAuthError reports that it took an auth error, nothing else here runs.
                // Any other error stops the spinner and shows a failure overlay whose click
                // retries with the overlay shown.
                swipe.setRefreshing(false);
                beekeeperFragment.showLoadingFailedOverlay(ErrorUtils.getErrorMessage(event.getError())).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        load(true);
                    }
                });
                // After a failed load, lastLoad is reset to 0, so it no longer holds the time of
                // the last successful load.
                lastLoad = 0;
            }
        }
        else if (event.getType() == RequestType.GET_LIMITED_CONVERSATIONS && adapter != null) {
            // paged loading is handled by the adapter
            adapter.onEventRequestFinished(event);
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_private_messages);
    }
}
