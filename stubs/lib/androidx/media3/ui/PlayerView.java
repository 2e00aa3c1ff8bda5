// Stand-in for Media3's PlayerView: a FrameLayout holding an AspectRatioFrameLayout content frame,
// with the player it shows and the resize mode.
package androidx.media3.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import androidx.media3.common.Player;

public class PlayerView extends FrameLayout {
    private final AspectRatioFrameLayout contentFrame;
    private Player player;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        contentFrame = new AspectRatioFrameLayout(context);
        addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, android.view.Gravity.CENTER));
    }

    public void setPlayer(Player player) { this.player = player; }

    public Player getPlayer() { return player; }

    public void setResizeMode(int resizeMode) { contentFrame.setResizeMode(resizeMode); }
}
