/*
 * FrameLayout for a post that sizes a GalleryView and places it over a spacer view. Once
 * setGalleryAndSpace has supplied both, onMeasure measures once and derives the item width W from
 * the spacer's measured width, with height H at three quarters of W. It applies both to every
 * gallery item, gives the gallery its snap width, gives the spacer height H, and measures again so
 * the frame sees the new sizes. onLayout then places the gallery at the spacer's top across the
 * full width.
 */
package ch.beekeeper.sdk.ui.customviews;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import ch.beekeeper.sdk.ui.R;

public class PostView extends FrameLayout {

    private final String TAG = PostView.class.getSimpleName();
    private GalleryView gallery;
    private View spaceView;

    public PostView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (hasGallery()) {
            Resources r = getContext().getResources();
            int padding = r.getDimensionPixelSize(R.dimen.beekeeper_cell_padding);
            int W;
            // Example with padding 16 and a 1000 px spacer: several photos give W 936 and H 702,
            // and a single photo gives W 1016 and H 762.
            if (gallery.getImageCount() > 1) {
                // if there is more then one photo we show less than the full width
                W = spaceView.getMeasuredWidth() - 4 * padding;
            } else {
                // if there is only one, we extend it a bit
                W = spaceView.getMeasuredWidth() + padding;
            }
            int H = Math.round(0.75f * W);

            // ensure all Images are of same size
            LinearLayout layout = (LinearLayout) gallery.getChildAt(0);
            LinearLayout.LayoutParams imgParam;
            for (int i = 0; i < layout.getChildCount(); i++) {
                View view = layout.getChildAt(i);
                imgParam = (LinearLayout.LayoutParams) view.getLayoutParams();
                imgParam.width = W;
                imgParam.height = H;
                // Half the padding on each side puts a full padding between neighbours, so each
                // item takes W + padding, the snap step passed next.
                imgParam.setMargins(padding / 2, 0, padding / 2, 0);
                view.setLayoutParams(imgParam);
            }

            gallery.setItemWidth(W + padding);

            // set space height = Height
            if (spaceView.getVisibility() == VISIBLE) {
                ViewGroup.LayoutParams spaceViewParam = spaceView.getLayoutParams();
                spaceViewParam.height = H;
                spaceView.setLayoutParams(spaceViewParam);
            }
            // A second measure is needed because the item and spacer sizes changed after the
            // first.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private boolean hasGallery() {
        return gallery != null && spaceView != null;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (hasGallery()) {
            // The gallery keeps its current height and is laid over the spacer's area.
            gallery.layout(0, spaceView.getTop(), right - left, spaceView.getTop() + gallery.getHeight());
        }
    }

    /**
     * Both must be set for the gallery sizing to run; until then the frame measures as a plain
     * FrameLayout.
     */
    public void setGalleryAndSpace(GalleryView gallery, View spaceView) {
        this.gallery = gallery;
        this.spaceView = spaceView;
    }
}
