/*
 * Horizontal strip that shows one view per adapter item and snaps to whole items after a drag. It
 * registers as the adapter's data listener. setAdapter and dataChanged request a layout, and
 * onMeasure then matches the children of the single LinearLayout container to adapter.getCount()
 * by reusing, hiding or adding views. On release, the touch code moves activeItem by at most one
 * when the drag passed a tenth of itemWidth, then scrolls to activeItem * itemWidth. Snapping
 * lands on items only after setItemWidth has been called, as PostView does.
 */
package ch.beekeeper.sdk.ui.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import ch.beekeeper.sdk.core.listeners.DataChangedListener;
import ch.beekeeper.sdk.ui.adapters.GalleryAdapter;

/**
 * Creates Container for the photos of a post. Only implemented support for horizontal image arrangement.
 */
public class GalleryView extends HorizontalScrollView implements DataChangedListener {
    private static final String TAG = GalleryView.class.getSimpleName();
    /**
     * The drag needed to change item is itemWidth / 10; a 300 px item needs more than 30 px.
     */
    private static final int SWIPE_PAGE_ON_FACTOR = 10;

    GalleryAdapter adapter;
    LinearLayout container;

    /**
     * Index of the item the strip is snapped to, kept within 0 and count - 1 by the touch and
     * data-change code.
     */
    private int activeItem = 0;
    /**
     * Raw screen x where the current drag began.
     */
    private float prevScrollX = 0;
    /**
     * True between gestures, so the first move of each drag records its starting x.
     */
    private boolean start = true;
    /**
     * Snap step in pixels. It stays 0 until setItemWidth, and then every snap scrolls to 0.
     */
    private int itemWidth = 0;

    public GalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Clipping is turned off so items lying in the side padding are still drawn beside the
        // centred one.
        setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setClipChildren(false);
        setClipToPadding(false);

        // A horizontal LinearLayout that holds the item views in a row; it is the view's only
        // child.
        container = new LinearLayout(context);
        LayoutParams containerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(containerParams);

        addView(container);
    }

    public void setAdapter(GalleryAdapter adapter_inst) {
        // Passing the same adapter again does nothing, so it is not registered twice.
        if (adapter != adapter_inst) {
            this.adapter = adapter_inst;
            adapter.registerDataChangedListener(this);
            // Skips the call when a layout pass is already pending.
            if (!isLayoutRequested()) {
                requestLayout();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adapter != null) {
            // clear the no longer required views
            for (int i = adapter.getCount(); i < container.getChildCount(); i++) {
                adapter.clearView(container.getChildAt(i));
                container.getChildAt(i).setVisibility(GONE);
            }
            // add those required
            View v;
            boolean exists = false;
            // Example: with 3 items and 2 children, children 0 and 1 are made visible and rebound,
            // and item 2 is created from null and added.
            for (int i = 0; i < adapter.getCount(); i++) {
                exists = false;
                v = null;
                if (i < container.getChildCount()) {
                    v = container.getChildAt(i);
                    v.setVisibility(VISIBLE);
                    exists = true;
                }
                // The adapter receives null when no child exists at this index and must return a
                // new view.
                v = adapter.getItemView(v, container, i);
                if (!exists) {
                    container.addView(v);
                }
            }
        }
        // The super call runs after the children are synced, so the measurement includes them.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setItemWidth(int width) {
        this.itemWidth = width;
        // The padding centres one item in the measured width; 1080 wide with 900 wide items gives
        // 90 on each side. It reads getMeasuredWidth, so call it after this view has been
        // measured.
        int padding = (getMeasuredWidth() - width) / 2;
        setPadding(padding, getPaddingTop(), padding, getPaddingBottom());
    }

    @Override
    public void dataChanged() {
        // A rebound gallery may hold fewer photos than the active one.
        activeItem = Math.min(activeItem, Math.max(getImageCount() - 1, 0));
        if (!isLayoutRequested()) {
            requestLayout();
        }
    }

    public int getImageCount() {
        return (adapter != null) ? adapter.getCount() : 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean ret = true;
        int action = ev.getActionMasked();
        // Raw screen x, so the value is not shifted by this view's own scrolling.
        int x = (int) ev.getRawX();
        int maxItem = (adapter != null) ? adapter.getCount() : 0;

        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // The drag start is taken at the first move, not at the down event.
                if (start) {
                    prevScrollX = x;
                    start = false;
                }
                ret = super.onTouchEvent(ev);
                break;

            case MotionEvent.ACTION_CANCEL:
                // A parent took the drag over: snap back to the active item, ready for the next drag.
                start = true;
                ret = super.onTouchEvent(ev);
                smoothScrollTo(activeItem * itemWidth, 0);
                break;

            case MotionEvent.ACTION_UP:
                start = true;
                int testFactor = itemWidth / SWIPE_PAGE_ON_FACTOR;
                // Example: itemWidth 300 gives testFactor 30; a drag from x 500 to 450 covers 50,
                // so the strip advances unless it is already on the last item.
                if (prevScrollX - x > testFactor) {
                    // scroll to next Item
                    if (activeItem < maxItem - 1) {
                        activeItem++;
                    }
                } else if (x - prevScrollX > testFactor) {
                    // scroll to prev Item
                    if (activeItem > 0) {
                        activeItem--;
                    }
                }
                // Also runs when activeItem is unchanged, which snaps a short drag back to the
                // current item.
                smoothScrollTo(activeItem * itemWidth, 0);
                break;

            default:
                ret = super.onTouchEvent(ev);
        }
        // The up event is not passed to super, so HorizontalScrollView's own release handling is
        // skipped and the snap scroll alone sets where the strip stops.
        return ret;
    }
}
