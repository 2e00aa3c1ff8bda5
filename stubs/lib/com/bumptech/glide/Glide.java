// Stand-in for Glide: with(view) starts a request (see RequestBuilder). Images come over HTTP
// (OkHttp) on worker threads and are decoded with BitmapFactory; decoded bitmaps stay in a memory
// cache (url -> Bitmap) and fetched bytes in a disk cache (files under cacheDir/glide), which
// clearMemory (main thread) and clearDiskCache (background thread) empty.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class Glide {
    static final ExecutorService WORKERS = Executors.newFixedThreadPool(3, task -> {
        Thread thread = new Thread(task, "glide-source");
        thread.setDaemon(true);
        return thread;
    });
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static Glide instance;

    final Context context;
    final Handler main = new Handler(Looper.getMainLooper());
    final Map<ImageView, Object> targets = new WeakHashMap<>();
    /**
     * A fixed 32 MiB counted in bitmap bytes; Glide sizes its memory cache from the device's
     * memory and screen instead.
     */
    final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(32 << 20) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    private final File diskDir;

    private Glide(Context context) {
        this.context = context;
        this.diskDir = new File(context.getCacheDir(), "glide");
    }

    /** One instance per application (a new application, as in a new Robolectric test, gets a new one). */
    public static synchronized Glide get(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) instance = new Glide(app);
        return instance;
    }

    public static RequestManager with(View view) { return new RequestManager(get(view.getContext())); }

    public void clearMemory() {
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalArgumentException("You must call this method on the main thread");
        memory.evictAll();
    }

    public void clearDiskCache() {
        if (Looper.myLooper() == Looper.getMainLooper()) throw new IllegalArgumentException("You must call this method on a background thread");
        synchronized (this) {
            File[] files = diskDir.listFiles();
            if (files != null) for (File file : files) file.delete();
        }
    }

    /** Worker thread: the bytes from the disk cache or the network, decoded; null on any failure. */
    Bitmap fetch(String url, int width, int height) {
        try {
            File file = new File(diskDir, new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8))).toString(16));
            byte[] data = null;
            synchronized (this) {
                if (file.isFile()) data = Files.readAllBytes(file.toPath());
            }
            if (data == null) {
                try (Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
                    if (!response.isSuccessful()) return null;
                    data = response.body().bytes();
                }
                synchronized (this) {
                    // Nothing here evicts files by size; Glide's default disk cache is an LRU
                    // capped at 250 MB.
                    diskDir.mkdirs();
                    File part = new File(diskDir, file.getName() + ".part");
                    Files.write(part.toPath(), data);
                    part.renameTo(file);
                }
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only power-of-two sampling that keeps both sides at least the asked size; Glide also
            // scales the result to the requested size by its downsample strategy.
            if (width > 0 && height > 0) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                options.inJustDecodeBounds = false;
                options.inSampleSize = 1;
                while (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height) {
                    options.inSampleSize *= 2;
                }
            }
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception e) {
            return null;
        }
    }
}
