/*
 * Mirrors a FlowLayoutAdapter's views as children and places them in rows. setAdapter,
 * setSingleLine and dataChanged all end in syncChildren, which rebuilds the child list (items
 * first, then the abbreviation view while single-line mode is on) and requests a layout. Changes
 * reported off the UI thread are posted to it before any child is touched. onMeasure measures
 * every child and, in single-line mode, decides how many items fit. It stores each child's left
 * and row plus each row's top and height, and onLayout only reads that stored placement.
 */
package ch.beekeeper.sdk.ui.customviews;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ch.beekeeper.sdk.core.listeners.DataChangedListener;
import ch.beekeeper.sdk.ui.adapters.FlowLayoutAdapter;

/**
 * Lays out the item views of a FlowLayoutAdapter left to right in rows, and starts a new row when
 * the next item does not fit. In single-line mode only the first row is shown: items that do not
 * fit are left out, and the adapter's abbreviation view (if it has one) ends the row instead.
 * Children shown as bubbles keep their own content size and sit centred in their row; other
 * children are sized by their layout params and sit at the top of their row.
 */
public class FlowLayout extends ViewGroup implements DataChangedListener {

    /**
     * Shared zero margins for children whose layout params are not MarginLayoutParams; it is only
     * read, never changed.
     */
    private static final MarginLayoutParams NO_MARGINS = new MarginLayoutParams(0, 0);

    private FlowLayoutAdapter adapter;
    /**
     * The adapter's abbreviation view. It is the last child while single-line mode is on.
     */
    private View abbreviation;
    private int horizontalPadding;
    private int verticalPadding;
    private boolean bubbles;
    private boolean singleLine;

    /**
     * Placement found by the last measure, per child index: left and row. Children left out by
     * single-line mode have row -1.
     */
    private int[] lefts = new int[0];
    private int[] rows = new int[0];
    /**
     * Top offset (inside the padding) and height of each row from the last measure, indexed by row
     * number; a row is as tall as its tallest child.
     */
    private final List<Integer> rowTops = new ArrayList<>();
    private final List<Integer> rowHeights = new ArrayList<>();

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Registers this view as the adapter's listener and shows its items. Setting the same adapter
     * again only refreshes the items.
     */
    public void setAdapter(FlowLayoutAdapter adapter) {
        if (this.adapter != adapter) {
            if (this.adapter != null) {
                this.adapter.unregisterDataChangedListener();
            }
            this.adapter = adapter;
            // The old adapter's abbreviation view goes out with removeAllViews, so no old view is
            // handed to the new adapter as a convert view.
            abbreviation = null;
            removeAllViews();
            if (adapter != null) {
                adapter.registerDataChangedListener(this);
            }
        }
        // Runs in both cases, so calling setAdapter again with the same adapter re-reads its
        // items.
        syncChildren();
    }

    /**
     * Space between two items of a row, and between two rows, in pixels.
     */
    public void setItemPadding(int horizontal, int vertical) {
        horizontalPadding = horizontal;
        verticalPadding = vertical;
        requestLayout();
    }

    public void childrenAsBubble(boolean asBubble) {
        bubbles = asBubble;
        requestLayout();
    }

    public void setSingleLine(boolean singleLine) {
        if (this.singleLine != singleLine) {
            this.singleLine = singleLine;
            // Adds or drops the abbreviation view as the last child.
            syncChildren();
        }
    }

    @Override
    public void dataChanged() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            syncChildren();
        } else {
            // Adapters may report changes from worker threads (ThumbnailAdapter adds photos from
            // its upload threads); views change only on the UI thread.
            post(new Runnable() {
                @Override
                public void run() {
                    syncChildren();
                }
            });
        }
    }

    /**
     * Makes the children match the adapter: child i is the adapter's view for position i, reusing
     * the view that was there before as convert view.
     */
    private void syncChildren() {
        // Taken out first so that indexes 0..count-1 hold only items while they are matched; it is
        // added back at the end if single-line mode is still on.
        if (abbreviation != null) {
            removeView(abbreviation);
        }
        int count = adapter != null ? adapter.getCount() : 0;
        for (int i = 0; i < count; i++) {
            View old = i < getChildCount() ? getChildAt(i) : null;
            View item = adapter.getItemView(old, this, i);
            // A reused convert view stays where it is; a new view replaces the old one at the same
            // index.
            if (item != old) {
                if (old != null) {
                    removeViewAt(i);
                }
                addView(item, i);
            }
        }
        // Drops the children left over when the adapter now has fewer items.
        while (getChildCount() > count) {
            removeViewAt(getChildCount() - 1);
        }
        if (singleLine && adapter != null) {
            // Asked for once and kept, even while single-line mode is off, so the same view comes
            // back.
            if (abbreviation == null) {
                abbreviation = adapter.getAbbreviationView(this);
            }
            if (abbreviation != null) {
                addView(abbreviation);
            }
        }
        requestLayout();
        invalidate();
    }

    private int itemCount() {
        int count = getChildCount();
        // The abbreviation counts as a child only while it is attached here.
        return (abbreviation != null && abbreviation.getParent() == this) ? count - 1 : count;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingH = getPaddingLeft() + getPaddingRight();
        // With no width limit every item fits in one row.
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - paddingH);

        int childCount = getChildCount();
        // Every visible child, the abbreviation included, is measured first, because fittingItems
        // and outerWidth read measured sizes.
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                measureItem(child, widthMeasureSpec, maxWidth);
            }
        }

        int items = itemCount();
        int shown = items;
        boolean showAbbreviation = false;
        if (singleLine) {
            shown = fittingItems(items, maxWidth, 0);
            if (shown < items && abbreviation != null && abbreviation.getParent() == this) {
                showAbbreviation = true;
                // The second count keeps room for the abbreviation plus one gap; e.g. row 300,
                // items 100 wide, gap 10, abbreviation 40: without a reserve 2 fit (a third would
                // end at 320), and with reserve 50 the second still ends at 260, so 2 items show
                // and the abbreviation sits at x 220.
                shown = fittingItems(shown, maxWidth, outerWidth(abbreviation) + horizontalPadding);
            }
        }

        lefts = new int[childCount];
        rows = new int[childCount];
        rowTops.clear();
        rowHeights.clear();
        int x = 0;
        int usedWidth = 0;
        for (int i = 0; i < childCount; i++) {
            rows[i] = -1;
            View child = getChildAt(i);
            // Indexes below items are placed only if among the first shown; the only child past
            // the items is the abbreviation.
            boolean place = i < items ? i < shown : showAbbreviation;
            if (!place || child.getVisibility() == GONE) {
                continue;
            }
            int w = outerWidth(child);
            int h = outerHeight(child);
            // A new row starts for the first placed child, or when a child that is not first in
            // its row would pass the right edge. Because of x > 0, a child wider than the row sits
            // alone on its own row. Single-line mode never wraps.
            if (rowTops.isEmpty() || (x > 0 && x + w > maxWidth && !singleLine)) {
                int top = rowTops.isEmpty() ? 0
                        : rowTops.get(rowTops.size() - 1) + rowHeights.get(rowHeights.size() - 1) + verticalPadding;
                rowTops.add(top);
                rowHeights.add(0);
                x = 0;
            }
            int row = rowTops.size() - 1;
            lefts[i] = x;
            rows[i] = row;
            rowHeights.set(row, Math.max(rowHeights.get(row), h));
            // The trailing gap is not counted, so the width is the rightmost child edge.
            usedWidth = Math.max(usedWidth, x + w);
            x += w + horizontalPadding;
        }

        // The height is the bottom of the last row, with no gap after it; resolveSize then fits
        // both sizes to the parent's specs.
        int height = rowTops.isEmpty() ? 0
                : rowTops.get(rowTops.size() - 1) + rowHeights.get(rowHeights.size() - 1);
        setMeasuredDimension(
                resolveSize(usedWidth + paddingH, widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    /**
     * Bubbles are measured at their content size, at most a row wide. Other children get what
     * their layout params ask for.
     */
    private void measureItem(View child, int widthMeasureSpec, int maxWidth) {
        MarginLayoutParams lp = margins(child);
        int margins = lp.leftMargin + lp.rightMargin;
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        if (bubbles) {
            // A bubble gets at most the row width minus its margins, so it is never wider than a
            // row; it is unlimited when the parent gives no width limit.
            int widthSpec = maxWidth == Integer.MAX_VALUE ? unspecified
                    : MeasureSpec.makeMeasureSpec(Math.max(0, maxWidth - margins), MeasureSpec.AT_MOST);
            child.measure(widthSpec, unspecified);
        } else {
            // Height is measured against an unspecified spec, so rows grow with their content
            // whatever height this view gets.
            child.measure(
                    getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight() + margins,
                            child.getLayoutParams().width),
                    getChildMeasureSpec(unspecified, lp.topMargin + lp.bottomMargin, child.getLayoutParams().height));
        }
    }

    /**
     * How many of the first items fit in one row when reserved pixels are kept free at its end.
     * The first item always counts when nothing is reserved.
     */
    private int fittingItems(int items, int maxWidth, int reserved) {
        int x = 0;
        int fitting = 0;
        for (int i = 0; i < items; i++) {
            View child = getChildAt(i);
            // GONE children take no room but still count, so the returned count stays a valid
            // index boundary for the caller.
            if (child.getVisibility() == GONE) {
                fitting++;
                continue;
            }
            int w = outerWidth(child);
            // With reserved 0 the first item is always taken, even if wider than the row. With a
            // reserve, even the first can be left out, leaving only the abbreviation.
            if (x + w + reserved > maxWidth && (x > 0 || reserved > 0)) {
                break;
            }
            x += w + horizontalPadding;
            fitting++;
        }
        return fitting;
    }

    /**
     * Adapters may give a child plain layout params after it was added (LabelAdapter does on
     * reuse); such a child has no margins.
     */
    private static MarginLayoutParams margins(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        return lp instanceof MarginLayoutParams ? (MarginLayoutParams) lp : NO_MARGINS;
    }

    private static int outerWidth(View child) {
        MarginLayoutParams lp = margins(child);
        return child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
    }

    private static int outerHeight(View child) {
        MarginLayoutParams lp = margins(child);
        return child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children added since the last measure have no placement yet and are skipped until the
        // next measure.
        int childCount = Math.min(getChildCount(), rows.length);
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (rows[i] < 0) {
                // Left out of the single line: no room on screen.
                child.layout(0, 0, 0, 0);
                continue;
            }
            MarginLayoutParams lp = margins(child);
            int rowHeight = rowHeights.get(rows[i]);
            // Bubbles are centred in their row; e.g. a row 40 high and a bubble 30 high with
            // margins give an offset of 5.
            int offset = bubbles ? (rowHeight - outerHeight(child)) / 2 : 0;
            int left = getPaddingLeft() + lefts[i] + lp.leftMargin;
            int top = getPaddingTop() + rowTops.get(rows[i]) + offset + lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // When a child is added with other params, ViewGroup replaces them through
        // generateLayoutParams, so margins are readable for children added that way.
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams
                ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }
}
