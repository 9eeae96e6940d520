/*
 * Shared base for SDK screens. On create it fetches the host BeekeeperFragment and its colors, and
 * on attach it keeps the host activity as an ActionBarActivity. On resume it reapplies the chosen
 * action bar visibility and refreshes the options menu. Subclasses use the helpers for a
 * ten-minute staleness check, a confirmed logout, backgrounds across API levels and the soft
 * keyboard, while bus registration and injection come from BeekeeperBusFragment.
 */
package ch.beekeeper.sdk.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import ch.beekeeper.sdk.core.config.BeekeeperColors;
import ch.beekeeper.sdk.ui.BeekeeperBoard;
import ch.beekeeper.sdk.ui.BeekeeperFragment;
import ch.beekeeper.sdk.ui.R;

public abstract class BeekeeperBaseFragment extends BeekeeperBusFragment {
	protected BeekeeperColors colors;
	/**
	 * Time in milliseconds of the last load. A value of 0 means nothing has been loaded yet, and
	 * isOutdated treats that as stale.
	 */
	protected long lastLoad = 0;
	protected ActionBarActivity activity;
	protected BeekeeperFragment beekeeperFragment;
	public String getTitle() {
		return "";
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires BeekeeperBoard to hold a BeekeeperFragment already; if it returns null, the
        // next line throws.
        beekeeperFragment = BeekeeperBoard.getBeekeeperFragment();
        colors = beekeeperFragment.getColors();
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host activity is not an ActionBarActivity.
		this.activity = (ActionBarActivity) activity;
	}

	public boolean onBackPressed() {
		return false;
	}

	/**
	 * Desired action bar state, kept so that onResume can apply it again when the fragment
	 * returns.
	 */
	private boolean hideActionBar = false;

	private void hideShowActionBar() {

		ActionBar actionBar = null;

		if (activity != null) {
			actionBar = activity.getSupportActionBar();
		}
		if (actionBar != null) {
			// With animation off, the bar changes state at once.
			actionBar.setShowHideAnimationEnabled(false);
			if (hideActionBar)
				activity.getSupportActionBar().hide();
			else
				activity.getSupportActionBar().show();
		}
	}

	protected void setHideActionBar(boolean hide) {
		hideActionBar = hide;
		hideShowActionBar();
	}

	@Override
	public void onResume() {
		super.onResume();
		hideShowActionBar();
		// onAttach runs before onResume, so activity is non-null here. Invalidating makes the host
		// rebuild its options menu.
		activity.supportInvalidateOptionsMenu();
	}

	protected boolean isOutdated() {
		// 1000 * 60 * 10 = 600000 ms, which is ten minutes. With lastLoad 0 the result is always
		// outdated; a load 9 minutes ago gives 540000 ms, which is not outdated.
		return (System.currentTimeMillis() - lastLoad) > (1000 * 60 * 10);
	}

    protected void logout() {
		// Asks for confirmation first. Only the yes button calls beekeeperFragment.logout, and the
		// no button just closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.warning_confirm_logout)
				.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						beekeeperFragment.logout();
					}
				})
				.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	protected void setBackground(View v, Drawable d) {
		// setBackground exists only from API 16 (Jelly Bean), so older devices fall back to
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			v.setBackgroundDrawable(d);
		else
			v.setBackground(d);
	}

	protected void hideSoftInput() {
		// The window token comes from the fragment's view, so nothing happens before the view
		// exists or after it is destroyed.
		if (getView() != null) {
			InputMethodManager imm =
					(InputMethodManager) activity.getSystemService(
							Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		}

	}

	protected void showSoftInput(){
		InputMethodManager imm =
				(InputMethodManager) activity.getSystemService(
						Context.INPUT_METHOD_SERVICE);
		// This toggles the keyboard, so calling it while the keyboard is already shown hides it.
		// Unlike hideSoftInput, it does not check for a view.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
	}

}
