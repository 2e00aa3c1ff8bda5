// Stand-in for Glide's DrawableTransitionOptions: a cross-fade of a given length from the
// placeholder to the loaded image.
package com.bumptech.glide.load.resource.drawable;

public final class DrawableTransitionOptions {
    private final int durationMs;

    private DrawableTransitionOptions(int durationMs) { this.durationMs = durationMs; }

    public static DrawableTransitionOptions withCrossFade(int durationMs) { return new DrawableTransitionOptions(durationMs); }

    public int getDurationMs() { return durationMs; }
}
