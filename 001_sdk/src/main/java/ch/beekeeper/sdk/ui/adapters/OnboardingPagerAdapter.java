/*
 * Feeds onboarding pages to a ViewPager, with one fragment per page built from its image and text
 * ids.
 */
package ch.beekeeper.sdk.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import ch.beekeeper.sdk.core.model.OnboardingPage;
import ch.beekeeper.sdk.ui.fragments.BeekeeperOnboardingPage;

public class OnboardingPagerAdapter extends FragmentPagerAdapter {
	private OnboardingPage[] pages;

	public OnboardingPagerAdapter(FragmentManager fm, OnboardingPage[] pages) {
		super(fm);
		// The clone keeps later edits to the caller's array from changing the page count or
		// content.
		this.pages = pages.clone();
	}

	/**
	 * Generates a new fragment for the pager
	 */
	@Override
	public Fragment getItem(int position) {
		// FragmentPagerAdapter calls this only when no fragment exists yet for the position.
		return BeekeeperOnboardingPage.newInstance(pages[position].getImageId(), pages[position].getTextId());
	}

	@Override
	public int getCount() {
		return pages.length;
	}

}
