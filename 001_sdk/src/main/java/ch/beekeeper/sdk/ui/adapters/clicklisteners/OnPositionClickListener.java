/*
 * Callback that receives the adapter position of a clicked item.
 */
package ch.beekeeper.sdk.ui.adapters.clicklisteners;

public interface OnPositionClickListener {

    void onPositionClicked(int position);

}
