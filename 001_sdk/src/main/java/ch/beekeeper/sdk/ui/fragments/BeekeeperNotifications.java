/*
 * Lists the user's notifications and opens the post or comment that each one refers to. The
 * adapter is created once in onCreate and reused by every view. onResume reloads behind a blocking
 * overlay when isOutdated says so, and a swipe reloads without the overlay. Each load hides the
 * empty-state view and asks the backend for notifications. The result arrives over the bus in
 * handleGetNotification, which refills the adapter, shows the empty view for zero items and stamps
 * lastLoad.
 */
package ch.beekeeper.sdk.ui.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import ch.beekeeper.sdk.core.bus.BusComponent;
import ch.beekeeper.sdk.core.model.Notification;
import ch.beekeeper.sdk.core.network.Backend;
import ch.beekeeper.sdk.core.network.RequestType;
import ch.beekeeper.sdk.core.network.event.EventRequestFinished;
import ch.beekeeper.sdk.core.utils.ErrorUtils;
import ch.beekeeper.sdk.ui.BeekeeperBoard;
import ch.beekeeper.sdk.ui.R;
import ch.beekeeper.sdk.ui.adapters.NotificationAdapter;
import ch.beekeeper.sdk.ui.clicklisteners.BeekeeperAvatarOnClickListener;
import ch.beekeeper.sdk.ui.utils.BeekeeperNotificationHelper;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import javax.inject.Inject;

public class BeekeeperNotifications extends BeekeeperBaseFragment implements BusComponent {

    private View view;
    private SwipeRefreshLayout swipe;

    @Inject
    Backend backend;
    @Inject
    BeekeeperNotificationHelper notificationHelper;
    NotificationAdapter adapter;

    public BeekeeperNotifications() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from BeekeeperBoard before the code below uses it for navigation and overlays.
        beekeeperFragment = BeekeeperBoard.getBeekeeperFragment();
        // Built once, so a recreated view keeps showing the current list until a fresh result
        // arrives.
        if (adapter == null) {
            adapter = new NotificationAdapter(activity, R.layout.beekeeper_notification, new ArrayList<Notification>(), backend);
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.beekeeper_notifications, container, false);

        ListView list = (ListView) view.findViewById(R.id.beekeeper_notification_list);
        list.setAdapter(adapter);

        adapter.setOnAvatarClickListener(new BeekeeperAvatarOnClickListener(beekeeperFragment));

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is marked read locally and redrawn at once; no request for this is sent
                // here.
                Notification notification = adapter.getItem(position);
                notification.setUnread(false);
                adapter.notifyDataSetChanged();

                // A comment notification opens its post with the comment id as a second argument,
                // a post notification opens the post, and any other type is only marked read.
                switch (notification.getData_type()) {
                    case comment:
                        beekeeperFragment.pushFragment(BeekeeperStreamComments.newInstance(notification.getPostid(), notification.getData_id()));
                        break;
                    case post:
                        beekeeperFragment.pushFragment(BeekeeperStreamComments.newInstance(notification.getPostid()));
                        break;
                    default:
                        break;
                }
            }

        });

        swipe = (SwipeRefreshLayout) view.findViewById(R.id.beekeeper_notifications_swipe);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // load(false) leaves input unblocked; the swipe spinner keeps running until
                // handleGetNotification stops it.
                load(false);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, whether or not a reload follows.
        notificationHelper.removeNotificationNotifications();
        // A stale list is reloaded behind the blocking overlay; otherwise the cached items are
        // only redrawn, which shows read flags changed by clicks.
        if (isOutdated()) {
            load(true);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_notifications);
    }

    private void load(boolean blockInput) {
        // With blockInput true the overlay is shown, and handleGetNotification dismisses it on
        // success; the empty view stays hidden until a result reports no items.
        if (blockInput) {
            beekeeperFragment.showLoadingOverlay();
        }
        view.findViewById(R.id.beekeeper_notification_list_empty).setVisibility(View.GONE);
        backend.getNotifications();
    }


    @Subscribe
    public void onEventRequestFinished(EventRequestFinished event) {
        if (event.getType() == RequestType.GET_NOTIFICATIONS) {
            handleGetNotification(event);
        }
    }

    private void handleGetNotification(EventRequestFinished event) {
        if (event.isSuccess()) {
            Notification[] notifications = (Notification[]) event.getResponse();
            beekeeperFragment.dismissOverlays();
            // The spinner is stopped on both success and failure, so a swipe never leaves it
            // running.
            swipe.setRefreshing(false);

            adapter.clear();
            adapter.addAll(notifications);
            // Zero notifications shows the empty view instead of a blank list.
            if (notifications.length == 0) {
                view.findViewById(R.id.beekeeper_notification_list_empty).setVisibility(View.VISIBLE);
            }
            lastLoad = System.currentTimeMillis();
        } else {
            swipe.setRefreshing(false);
            // After an auth error that handleAuthError takes care of, lastLoad is left unchanged;
            // otherwise a retry overlay reloads without blocking, and lastLoad is reset to 0.
            if (!BeekeeperBoard.handleAuthError(event.getError())) {
                beekeeperFragment.showLoadingFailedOverlay(ErrorUtils.getErrorMessage(event.getError())).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        load(false);
                    }
                });
                lastLoad = 0;
            }
        }

    }




}
