// Stand-in for Media3's AspectRatioFrameLayout: a FrameLayout that takes a resize mode (the stand-in
// player has no video size to fit, so it keeps none and lays out like a plain FrameLayout).
package androidx.media3.ui;

import android.content.Context;
import android.widget.FrameLayout;

public class AspectRatioFrameLayout extends FrameLayout {
    public static final int RESIZE_MODE_FIT = 0;
    public static final int RESIZE_MODE_FILL = 3;
    public static final int RESIZE_MODE_ZOOM = 4;

    public AspectRatioFrameLayout(Context context) { super(context); }

    public void setResizeMode(int resizeMode) {}
}
