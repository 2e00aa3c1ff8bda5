// Stand-in for Glide's RequestBuilder: the options of one image request and into(ImageView), which
// shows the memory-cached bitmap at once, or the placeholder while Glide fetches and decodes the
// image off the main thread, then the image (cross-faded if asked) or the error drawable.
package com.bumptech.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public final class RequestBuilder {
    private final Glide glide;
    private final String url;
    private Drawable placeholder, error;
    private int crossFadeMs, width, height;
    private boolean centerCrop;

    RequestBuilder(Glide glide, String url) {
        this.glide = glide;
        this.url = url;
    }

    public RequestBuilder placeholder(Drawable drawable) { placeholder = drawable; return this; }
    public RequestBuilder error(Drawable drawable) { error = drawable; return this; }
    /**
     * Ignored, so the fetched bytes are always disk-cached; Glide honours the strategy, and NONE
     * skips its disk cache.
     */
    public RequestBuilder diskCacheStrategy(DiskCacheStrategy cacheStrategy) { return this; }
    public RequestBuilder transition(DrawableTransitionOptions options) { crossFadeMs = options.getDurationMs(); return this; }
    public RequestBuilder dontAnimate() { crossFadeMs = 0; return this; }
    public RequestBuilder centerCrop() { centerCrop = true; return this; }

    /** Decodes the image down (by powers of two) while it stays at least this size. */
    public RequestBuilder override(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public void into(ImageView view) {
        Object request = new Object();
        glide.targets.put(view, request);
        // Only sets the view's scale type; Glide's centerCrop crops the bitmap itself with a
        // transformation.
        if (centerCrop) view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (url == null || url.trim().isEmpty()) {
            view.setImageDrawable(error != null ? error : placeholder);
            return;
        }
        String key = url + "#" + width + "x" + height;
        Bitmap cached = glide.memory.get(key);
        if (cached != null) {
            view.setImageDrawable(new BitmapDrawable(view.getResources(), cached));
            return;
        }
        view.setImageDrawable(placeholder);
        Drawable placeholder = this.placeholder, error = this.error;
        int fadeMs = crossFadeMs, w = width, h = height;
        Glide.WORKERS.execute(() -> {
            Bitmap bitmap = glide.fetch(url, w, h);
            if (bitmap != null) glide.memory.put(key, bitmap);
            glide.main.post(() -> {
                if (glide.targets.get(view) != request) return;
                glide.targets.remove(view);
                if (bitmap == null) {
                    if (error != null) view.setImageDrawable(error);
                    return;
                }
                Drawable image = new BitmapDrawable(view.getResources(), bitmap);
                if (fadeMs <= 0) {
                    view.setImageDrawable(image);
                    return;
                }
                TransitionDrawable fade = new TransitionDrawable(new Drawable[] {placeholder != null ? placeholder : new ColorDrawable(0), image});
                fade.setCrossFadeEnabled(true);
                view.setImageDrawable(fade);
                fade.startTransition(fadeMs);
            });
        });
    }
}
