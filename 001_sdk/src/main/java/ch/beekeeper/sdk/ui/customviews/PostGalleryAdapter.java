/*
 * Feeds a GalleryView with the photos of one Post. Each item is a zero-radius CardView with the
 * given elevation, holding a center-cropped ImageView that the backend loads from the photo url.
 * addPhotos swaps in a post and, only for a different object, fires dataChanged so the gallery
 * syncs its children again. Tapping a card pushes BeekeeperImages, opened at that position, onto
 * the fragment from BeekeeperBoard. getCount reads the post's photos, so addPhotos must run before
 * the gallery measures.
 */
package ch.beekeeper.sdk.ui.customviews;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ch.beekeeper.sdk.core.model.Post;
import ch.beekeeper.sdk.core.network.Backend;
import ch.beekeeper.sdk.ui.BeekeeperBoard;
import ch.beekeeper.sdk.ui.BeekeeperFragment;
import ch.beekeeper.sdk.ui.R;
import ch.beekeeper.sdk.ui.adapters.GalleryAdapter;
import ch.beekeeper.sdk.ui.fragments.BeekeeperImages;

public class PostGalleryAdapter extends GalleryAdapter {
    private Post post;
    private Context context;
    private Backend backend;
    private float elevation;

    public PostGalleryAdapter(Context context, Backend backend, float elevation) {
        this.context = context;
        this.backend = backend;
        this.elevation = elevation;
    }

    @Override
    public View getItemView(View child, ViewGroup parent, final int position) {
        // child is either null or a CardView built here; any other view fails the cast.
        CardView cv = (CardView) child;
        if (cv == null) {
            cv = new CardView(context);
            cv.setCardElevation(elevation);
            cv.setRadius(0);
            ImageView iv = new ImageView(context);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cv.addView(iv);
        }
        Post.Photo img = post.getPhotos()[position];
        // The tag holds the Photo last bound, compared by reference, so rebinding the same photo
        // during relayout does not reload it.
        if (cv.getTag() != img) {
            cv.setTag(img);
            ((ImageView) cv.getChildAt(0)).setImageDrawable(null);
            // The loading-failed drawable is shown if the photo cannot be fetched.
            backend.getPhoto(img.getUrl(), ((ImageView) cv.getChildAt(0)), null, context.getResources().getDrawable(R.drawable.beekeeper_image_loading_failed));
        }
        // The listener is set on every bind, so the captured position matches the card's current
        // index even when the card is reused.
        cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BeekeeperFragment beekeeperFragment = BeekeeperBoard.getBeekeeperFragment();
                beekeeperFragment.pushFragment(BeekeeperImages.newInstance(post, position));
            }
        });
        return cv;
    }

    @Override
    public void clearView(View child) {
        // Clearing the tag makes the next bind of this card load its photo again.
        child.setTag(null);
        ((ImageView) ((CardView) child).getChildAt(0)).setImageDrawable(null);
    }

    @Override
    public int getCount() {
        // This fails if addPhotos has not yet set a post.
        return post.getPhotos().length;
    }

    /**
     * Calling it with the post already shown does nothing and fires no change.
     */
    public void addPhotos(Post item) {
        if (post != item) {
            post = item;
            dataChanged();
        }
    }
}
