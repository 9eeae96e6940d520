/*
 * Pages through a fixed array of image URLs, one page per URL. Each page is a BeekeeperImage
 * fragment created from the URL at that index, and the page count is the length of the array.
 */
package ch.beekeeper.sdk.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import ch.beekeeper.sdk.ui.fragments.BeekeeperImage;

public class ImagePagerAdapter extends FragmentPagerAdapter {

    String[] imageUrls;

    public ImagePagerAdapter(FragmentManager fm, String[] imageUrls) {
        super(fm);
        this.imageUrls = imageUrls;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when the fragment for a position is not already
        // held by the FragmentManager.
        return BeekeeperImage.newInstance(imageUrls[position]);
    }

    @Override
    public int getCount() {
        return imageUrls.length;
    }
}
