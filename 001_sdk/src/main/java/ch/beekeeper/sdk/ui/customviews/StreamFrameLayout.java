/*
 * FrameLayout that slides its second child, a header, up and down as a RecyclerView scrolls.
 * setSliding takes the header's height as the slide range, pads the list top by it, and attaches a
 * scroll listener that shifts the header's topMargin by each scroll delta between 0 (shown) and
 * -toSlide (hidden). When a touch ends with the header part way, onInterceptTouchEvent animates it
 * over 100 ms to fully shown or fully hidden. It never takes the touch itself. setSliding reads
 * the header's height, so it must run after the header has been laid out.
 */
package ch.beekeeper.sdk.ui.customviews;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

public class StreamFrameLayout extends FrameLayout {

    private final String TAG = StreamFrameLayout.class.getSimpleName();
    /**
     * Header height in pixels, the full distance the header can slide.
     */
    private int toSlide;
    private View slider;
    private RecyclerView list;

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            FrameLayout.LayoutParams sliderParams = ((FrameLayout.LayoutParams) slider.getLayoutParams());
            if (dy > 0) {
                // header is already fully hidden
                if (sliderParams.topMargin == -toSlide) {
                    return;
                }
                // Example with toSlide 120: topMargin -100 and dy 50 give max(-150, -120) = -120,
                // fully hidden.
                sliderParams.topMargin = Math.round(Math.max(sliderParams.topMargin - dy, -toSlide));
                // bottomMargin is set so that topMargin + bottomMargin always equals -toSlide.
                sliderParams.bottomMargin = -toSlide - sliderParams.topMargin;
            } else if (dy < 0) {
                // do not slide the header past fully shown
                sliderParams.topMargin = Math.round(Math.min(sliderParams.topMargin - dy, 0));
                sliderParams.bottomMargin = -toSlide - sliderParams.topMargin;
            }
            // Setting the params again requests a relayout with the new margins.
            slider.setLayoutParams(sliderParams);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }
    };

    public StreamFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSliding(RecyclerView list) {
        this.list = list;
        if (list != null) {
            // Index 1 is the second child, so the layout needs at least two children.
            slider = getChildAt(1);
            toSlide = slider.getHeight();
            // The top padding makes the first list item start below the fully shown header.
            list.setPadding(0, toSlide, 0, 0);

            // Removing first keeps repeated calls from attaching the listener twice.
            list.removeOnScrollListener(scrollListener);
            list.addOnScrollListener(scrollListener);

        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (slider != null && (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL)) {
            FrameLayout.LayoutParams sliderParams = ((FrameLayout.LayoutParams) slider.getLayoutParams());
            // A header already fully shown or fully hidden needs no animation.
            if (sliderParams.topMargin == 0 || sliderParams.topMargin == -toSlide)
                return false; // is in rest

            final int startMargin = sliderParams.topMargin;
            int endMargin = 0;

            // Example with toSlide 120: start -80 is below -60, so the header hides only if the
            // first attached list child's top is above -120; otherwise it returns to 0.
            if (startMargin < -toSlide / 2) {
                // hide fully
                if (list != null && list.getChildCount() > 0 && list.getChildAt(0).getTop() < -toSlide) {
                    endMargin = -toSlide;
                }
            }
            // The move equals endMargin - startMargin; going from -80 to -120 gives -40.
            final int toMove = -(startMargin - endMargin);

            Animation animation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    FrameLayout.LayoutParams sliderParams = ((FrameLayout.LayoutParams) slider.getLayoutParams());
                    // Each frame places the margin part way from startMargin, reaching endMargin
                    // at the end.
                    sliderParams.topMargin = startMargin + (int) (toMove * interpolatedTime);
                    sliderParams.bottomMargin = -toSlide - sliderParams.topMargin;
                    slider.setLayoutParams(sliderParams);
                }
            };
            animation.setDuration(100);
            slider.startAnimation(animation);
        }
        // Always false, so the list receives every touch while the header snaps.
        return false;
    }
}
