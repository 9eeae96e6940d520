/*
 * Abstract base for stream fragments whose RecyclerView list is handed to
 * BeekeeperBoard.setSliding.
 */
package ch.beekeeper.sdk.ui.fragments;

import android.support.v7.widget.RecyclerView;

import ch.beekeeper.sdk.ui.BeekeeperBoard;

public abstract class BeekeeperStreamBase extends BeekeeperBaseFragment {

    protected RecyclerView list;

    public void setSliding() {
        BeekeeperBoard.setSliding(list);
    }
}
