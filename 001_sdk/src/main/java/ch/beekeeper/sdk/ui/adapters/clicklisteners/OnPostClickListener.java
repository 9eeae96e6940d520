/*
 * Callback for a clicked post position, with a flag to open comments.
 */
package ch.beekeeper.sdk.ui.adapters.clicklisteners;

public interface OnPostClickListener {

    void onPositionClicked(int position, boolean open_comments);

}
