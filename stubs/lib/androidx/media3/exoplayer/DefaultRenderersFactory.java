// Stand-in for Media3's DefaultRenderersFactory: takes the decoder-fallback switch. The stand-in
// player renders nothing, so it keeps nothing.
package androidx.media3.exoplayer;

import android.content.Context;

public final class DefaultRenderersFactory {
    public DefaultRenderersFactory(Context context) {}

    public DefaultRenderersFactory setEnableDecoderFallback(boolean enable) {
        return this;
    }
}
