package com.evrarex.swae.lee.aslamdev;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A Layout Manager which calculates the span count based on the width of the
 * RecyclerView.
 * <p/>
 * When the span count is adjusted, it is never less than the given column count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * The GridLayoutManager constructor calls the overridden setSpanCount, which fills this field.
     */
    protected int spanCount; // Last span count set
    /**
     * The column count given to the constructor. Each recalculation starts from it, so the count
     * does not grow on every attach.
     */
    private final int columnCount;
    /**
     * A weak reference, so the manager does not keep a detached RecyclerView alive. It holds null
     * while detached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        columnCount = spanCount;
        recyclerViewRef = new WeakReference<>(null);
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeGlobalOnLayoutListener is the older name, used before API 16. The listener
            // removes itself, so it runs once per registration.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager())
                    .setSpanCount(calculateSpanCount(columnCount));
        }
    }

    /**
     * @param spanCount The original span count
     * @return The new span count
     */
    protected final int calculateSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        // Width is 0 before the first layout, so the count is kept and recalculated once layout
        // finishes.
        if (recyclerView.getWidth() == 0) { // We are being created, postpone until fully laid out
            recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return spanCount;
        }
        Context context = recyclerView.getContext();
        if (DisplayUtils.useDynamicColumns(context)) {
            // Width of the RecyclerView
            int recyclerViewWidth = recyclerView.getWidth();
            // Determine the target column width based on the given number of columns.
            int targetColumnWidth = DisplayUtils.getTargetWidth(context) / spanCount;
            int idealSpans = spanCount;
            int minDiff = Integer.MAX_VALUE;
            int lastDiff = Integer.MAX_VALUE;

            // Tests spanCount through spanCount + 8. The result is never below spanCount, because
            // the search only adds columns.
            for (int i = 0; i < 9; i++) { // Try up to 8 more columns
                int testSpans = spanCount + i;
                // How much the real width differs from the width of the current test
                int diff = Math.abs((recyclerViewWidth / testSpans) - targetColumnWidth);
                if (diff < minDiff) {
                    idealSpans = testSpans;
                    minDiff = diff;
                } else if (diff > lastDiff) {
                    // We had the closest size previously, stop
                    return idealSpans;
                }
                lastDiff = diff;
            }
            return idealSpans;
        } else {
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // The span count is recalculated on each attach, since the width may have changed.
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(calculateSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
