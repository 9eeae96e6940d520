/*
 * ApiRequest that stores a Realm-model response in the local database before handing it to the
 * listener.
 */
package ch.beekeeper.sdk.core.network;

import android.content.Context;

import ch.beekeeper.sdk.core.network.parser.ApiParser;

import io.realm.Realm;
import io.realm.RealmObject;

public class PersistentantApiRequest<T> extends ApiRequest<T> {

    Context context;

    public PersistentantApiRequest(Context context, int method, String url, IRequestListener<T> listener, ApiParser<T> apiParser, DefaultHeader defaultHeader) {
        super(method, url, listener, apiParser, defaultHeader);
        this.context = context;
    }

    @Override
    protected void deliverResponse(T response) {
        // Only responses that are RealmObjects are persisted; others pass straight through.
        // Because the write happens first, the listener sees the response only after it is
        // committed.
        if (response instanceof RealmObject) {
            persist((RealmObject) response);
        }

        super.deliverResponse(response);

    }

    private void persist(RealmObject response) {
        // The Realm instance is opened per write and closed in the finally block.
        Realm realm = Realm.getInstance(context);

        realm.beginTransaction();

        try {
            RealmObject object = realm.copyToRealmOrUpdate(response);

            realm.copyToRealmOrUpdate(object);

            realm.commitTransaction();
        } catch (RuntimeException e) {
            // The transaction is rolled back and the exception rethrown, so on a failed write the
            // listener is not called.
            realm.cancelTransaction();
            throw e;
        } finally {
            realm.close();
        }
    }
}
