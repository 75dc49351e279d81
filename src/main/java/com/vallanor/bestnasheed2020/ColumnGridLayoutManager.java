/*
 * Grid layout manager that, once its RecyclerView is attached and has a width, may raise the
 * column count so that each column comes closest to a reference width. The last span count set
 * acts as the minimum. If the view has no width yet, a one-shot global layout listener repeats the
 * calculation after layout. The view is held weakly and dropped on detach, and with no view the
 * calculation returns the minimum unchanged.
 */
package com.vallanor.bestnasheed2020;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Holds the last value passed to setSpanCount; because the calculated count is stored back
     * through setSpanCount, the next calculation starts from the count chosen last time.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerView = new WeakReference<>(view);
        setSpanCount(calculateSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerView = new WeakReference<>(null);
    }

    protected final int calculateSpanCount(int minSpanCount) {
        RecyclerView view = this.recyclerView.get();
        if (view == null) {
            return minSpanCount;
        }
        // A width of 0 means the view is not laid out yet, so the minimum is used for now and the
        // listener recalculates once layout is done.
        if (view.getWidth() == 0) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(view));
            return minSpanCount;
        }
        Context sourceContext = view.getContext();
        if (ScreenUtils.useAdaptiveColumns(sourceContext)) {
            int sourceWidth = view.getWidth();
            // Example: a minimum of 2 and a reference width of 720 give favoriteWidth 360. On a
            // view 1080 wide, 2 columns are 540 wide (diff 180) and 3 are 360 (diff 0). 4 are 270
            // (diff 90, above the last diff), so 3 is returned.
            final int favoriteWidth = ScreenUtils.getReferenceWidth(sourceContext) / minSpanCount;
            int bestSpanCount = minSpanCount;
            int smallestDiff = Integer.MAX_VALUE;
            int lastDiff = Integer.MAX_VALUE;
            // Tries at most nine counts, from the minimum upward, and stops as soon as the
            // difference starts growing again.
            for (int i = 0; i < 9 ; i++) {
                int spanCount = minSpanCount + i;
                int width = sourceWidth / spanCount;
                int diff = Math.abs(width - favoriteWidth);
                if (diff < smallestDiff) {
                    smallestDiff = diff;
                    bestSpanCount = spanCount;
                } else if (diff > lastDiff) { // diff is getting bigger
                    return bestSpanCount;
                }
                lastDiff = diff;
            }
            return bestSpanCount;
        } else {
            return minSpanCount;
        }
    }

    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removes itself first so it runs only once; below API 16 the older
            // removeGlobalOnLayoutListener is used, because removeOnGlobalLayoutListener does not
            // exist there.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layout = (GridLayoutManager) this.recyclerView.getLayoutManager();
            // Uses the outer spanCount as the minimum; if the view was detached in the meantime,
            // calculateSpanCount returns that minimum unchanged.
            layout.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
