/*
 * Lists users through the search-and-paging logic inherited from BeekeeperUsers, supplying only
 * the title, the two backend calls and the request types to match.
 */
package ch.beekeeper.sdk.ui.fragments;

import ch.beekeeper.sdk.core.bus.BusComponent;
import ch.beekeeper.sdk.core.network.RequestType;
import ch.beekeeper.sdk.core.network.event.EventRequestFinished;
import ch.beekeeper.sdk.ui.R;

import com.squareup.otto.Subscribe;

public class BeekeeperUserDirectory extends BeekeeperUsers implements BusComponent {

    public static BeekeeperUserDirectory newInstance() {
        return new BeekeeperUserDirectory();
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_user_directory);
    }

    @Override
    protected void load(String query) {
        // The first page holds 40 users matching the query.
        backend.getUsers(40, query);
    }

    @Override
    protected void loadMore(int count, String query) {
        // Later pages request 20 more users, starting after the count already loaded.
        backend.getUsers(20, count, query);
    }

    @Override
    protected RequestType getResultTypeLoad() {
        return RequestType.GET_USERS;
    }

    @Override
    protected RequestType getResultTypeLoadMore() {
        return RequestType.GET_USERS_MORE;
    }

    @Override
    @Subscribe
    public void onEventRequestFinished(EventRequestFinished event) {
        // Otto only finds @Subscribe methods declared on the registered object's own class, so
        // this redeclaration lets the inherited handler receive events.
        super.onEventRequestFinished(event);
    }
}
