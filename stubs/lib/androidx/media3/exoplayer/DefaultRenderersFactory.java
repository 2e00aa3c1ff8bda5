// Stand-in for Media3's DefaultRenderersFactory: keeps the decoder-fallback switch. The stand-in
// player renders nothing.
package androidx.media3.exoplayer;

import android.content.Context;

public final class DefaultRenderersFactory {
    private boolean decoderFallback;

    public DefaultRenderersFactory(Context context) {}

    public DefaultRenderersFactory setEnableDecoderFallback(boolean enable) {
        decoderFallback = enable;
        return this;
    }
}
