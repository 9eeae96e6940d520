/*
 * Full-screen pager over the photos of one post, opened at a chosen photo. newInstance turns the
 * post's photos into a URL array and stores it in the arguments with the post title, the name and
 * the start index. onCreate reads these back and builds the pager adapter. onCreateView binds the
 * pager, the two labels and a back button.
 */
package ch.beekeeper.sdk.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.beekeeper.sdk.core.model.Post;
import ch.beekeeper.sdk.ui.R;
import ch.beekeeper.sdk.ui.adapters.ImagePagerAdapter;

public class BeekeeperImages extends BeekeeperBaseFragment {

    private String[] imageUrls;
    private ImagePagerAdapter adapter;
    private int position;
    private String title;
    private String name;

    private static final String IMAGE_URLS = "imageUrls";
    private static final String POSITION = "position";
    private static final String TITLE = "title";
    private static final String NAME = "name";

    public static BeekeeperImages newInstance(Post post, int iPosition) {
        BeekeeperImages beekeeperImages = new BeekeeperImages();

        // One URL per photo, in the same order, so a post with 3 photos yields indices 0 to 2 for
        // the pager.
        String[] imageUrls = new String[post.getPhotos().length];
        for (int i = 0; i < post.getPhotos().length; i++) {
            imageUrls[i] = post.getPhotos()[i].getUrl();
        }

        Bundle args = new Bundle();
        args.putStringArray(IMAGE_URLS, imageUrls);
        args.putString(TITLE, post.getTitle());
        args.putString(NAME, post.getName());
        args.putInt(POSITION, iPosition);
        beekeeperImages.setArguments(args);
        return beekeeperImages;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the action bar; the layout's own back button replaces it.
        setHideActionBar(true);
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(IMAGE_URLS)) {
                this.imageUrls = args.getStringArray(IMAGE_URLS);
            }
            if (args.containsKey(POSITION)) {
                // Without this key, position keeps its default of 0, the first photo.
                this.position = args.getInt(POSITION);
            }
            if (args.containsKey(TITLE)) {
                this.title = args.getString(TITLE);
            }
            if (args.containsKey(NAME)) {
                this.name = args.getString(NAME);
            }
        }
        // The adapter is built once per fragment with the child fragment manager, so it survives
        // the view being recreated.
        this.adapter = new ImagePagerAdapter(getChildFragmentManager(), imageUrls);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.beekeeper_images, container, false);

        ViewPager iPager = (ViewPager) view.findViewById(R.id.beekeeper_image_pager);
        iPager.setAdapter(adapter);
        // Must follow setAdapter; otherwise the pager has no items and the index cannot be
        // applied.
        iPager.setCurrentItem(position);

        ((TextView) view.findViewById(R.id.beekeeper_image_title)).setText(title);
        ((TextView) view.findViewById(R.id.beekeeper_image_name)).setText(name);

        view.findViewById(R.id.beekeeper_image_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Back is delegated to the hosting container, the same as a system back press.
                beekeeperFragment.onBackPressed();
            }
        });
        return view;
    }
}
