// Stand-in for AndroidX GridLayoutManager: a LinearLayoutManager whose lines hold spanCount equal
// cells (columns of a vertical grid, rows of a horizontal one).
package androidx.recyclerview.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        if (spanCount < 1) throw new IllegalArgumentException("Span count should be at least 1. Provided " + spanCount);
        this.spanCount = spanCount;
        changed();
    }

    @Override
    int spans() { return spanCount; }
}
