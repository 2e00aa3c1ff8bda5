// Stand-in for AndroidX LinearLayoutManager: tells the stand-in RecyclerView to lay its items out
// in one line, vertically (default) or horizontally. Reverse layout is not supported (the project
// passes false).
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = RecyclerView.HORIZONTAL;
    public static final int VERTICAL = RecyclerView.VERTICAL;

    private int orientation;

    public LinearLayoutManager(Context context) { this(context, VERTICAL, false); }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        if (reverseLayout) throw new UnsupportedOperationException("reverse layout is not supported by this stand-in");
        setOrientation(orientation);
    }

    public void setOrientation(int orientation) {
        if (orientation != HORIZONTAL && orientation != VERTICAL) throw new IllegalArgumentException("invalid orientation:" + orientation);
        this.orientation = orientation;
        changed();
    }

    @Override
    int orientation() { return orientation; }
}
