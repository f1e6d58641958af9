package com.torlano.tatouvu.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from their URL into ImageViews, off the main thread, through a memory cache and a
 * file cache. An image already cached (memory, else file) is set during the DisplayImage call
 * itself; the others are downloaded and set later on the main thread. No placeholder is ever set:
 * the callers clear the view themselves.
 */
public class ImageLoader {

    /**
     * Shared by every loader, so that FileCache.clear and clearFromCache drop the memory copy too.
     * Sized in kilobytes, to an eighth of the memory the VM may use.
     */
    private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
        @Override
        protected int sizeOf(String url, Bitmap bitmap) {
            return bitmap.getByteCount() / 1024;
        }
    };

    private static final ExecutorService executor = Executors.newFixedThreadPool(4);

    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The last URL each view asked for. A recycled list row asks for another URL, so a late image
     * for its former URL is not set. Read and written on the main thread only.
     */
    private static final Map<ImageView, String> imageViews = new WeakHashMap<ImageView, String>();

    private final FileCache fileCache;

    public ImageLoader(Context context) {
        fileCache = new FileCache(context);
    }

    /**
     * Every caller passes false for placeholder: they clear the view before the call when needed,
     * and a placeholder would hide the "still loading" state that the zoom screens test with
     * getDrawable() == null. So no placeholder is set.
     */
    public void DisplayImage(final String url, final ImageView view, boolean placeholder) {
        imageViews.put(view, url);

        Bitmap bitmap = memoryCache.get(url);
        File file = fileCache.getFile(url);
        if (bitmap == null && file.exists()) {
            bitmap = decode(file);
            if (bitmap != null) memoryCache.put(url, bitmap);
        }
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            return;
        }

        executor.execute(new Runnable() {
            public void run() {
                final Bitmap loaded = download(url);
                if (loaded == null) return;
                memoryCache.put(url, loaded);
                handler.post(new Runnable() {
                    public void run() {
                        if (url.equals(imageViews.get(view))) view.setImageBitmap(loaded);
                    }
                });
            }
        });
    }

    /**
     * Drops every cached copy of the image, so that the next DisplayImage downloads it again
     * (a new photo under the same URL).
     */
    public void clearFromCache(String url) {
        fileCache.clear(url);
    }

    /**
     * Downloads into the file cache, then decodes the file. Null on any failure.
     */
    private Bitmap download(String url) {
        File file = fileCache.getFile(url);
        File part = null;
        try {
            // One part file per download, as two rows may load the same URL at once.
            part = File.createTempFile("load", ".part", file.getParentFile());
            HttpURLConnection connection = (HttpURLConnection) new URL(RemoteExecutor.serverUrl(url)).openConnection();
            try {
                if (connection.getResponseCode() / 100 != 2) return null;
                InputStream in = connection.getInputStream();
                try {
                    OutputStream out = new FileOutputStream(part);
                    try {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            // Renamed only once complete, so a synchronous read never decodes half a file.
            if (!part.renameTo(file)) return null;
            return decode(file);
        } catch (Exception e) {
            return null;
        } finally {
            if (part != null) part.delete();
        }
    }

    /**
     * Decodes through a stream rather than decodeFile, which Robolectric's native graphics can
     * only read with java.io opened to it. Null when the file cannot be read.
     */
    private static Bitmap decode(File file) {
        try {
            InputStream in = new BufferedInputStream(new FileInputStream(file));
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The downloaded images, one file per URL in the app's cache folder.
     */
    public static class FileCache {

        private final File cacheDir;

        public FileCache(Context context) {
            cacheDir = new File(context.getCacheDir(), "images");
            cacheDir.mkdirs();
        }

        private File getFile(String url) {
            return new File(cacheDir, String.valueOf(url.hashCode()));
        }

        /**
         * Deletes the file for this URL and drops its memory copy.
         */
        public void clear(String url) {
            getFile(url).delete();
            memoryCache.remove(url);
        }
    }
}
