/*
 * Contract for handing over the RecyclerView whose scrolling drives the slide.
 */
package ch.beekeeper.sdk.ui.customviews;

import android.support.v7.widget.RecyclerView;

public interface StreamFrameLayoutListener {

    void setSliding(RecyclerView list);

}
