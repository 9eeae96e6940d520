package ch.beekeeper.sdk.core.db;

import android.content.Context;
import android.os.Looper;

import io.realm.Realm;

/**
 * Runs a background thread that prepares a Looper, opens a Realm for the given context and keeps
 * it open while the loop runs.
 */
public class RealmThread extends Thread
{
    private final Context context;

    public RealmThread(final Context context)
    {
        this.context = context;
    }

    @Override
    public void run()
    {
        Looper.prepare();

        Realm realm = null;
        try
        {
            realm = Realm.getInstance(context);
            // Blocks until the looper quits; the finally block then closes the realm.
            Looper.loop();
        }
        finally
        {
            if (realm != null)
                realm.close();
        }
    }
}
