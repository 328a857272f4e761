package com.syvavan.applockandvault.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads thumbnails off the main thread for the vault screens. A decoded bitmap is kept in
 * bitmapCache; bitmaps evicted from it stay reachable through weakBitmapCache until collected.
 * Subclasses decode in decodeDrawable.
 */
public abstract class BaseFragment extends Fragment {
    protected LruCache<String, Bitmap> bitmapCache;
    protected Map<String, WeakReference<Bitmap>> weakBitmapCache = new ConcurrentHashMap<>();
    protected boolean destroyed = false;
    private Bitmap defaultBitmap;

    public BaseFragment() {
        // An eighth of the heap, counted in kilobytes
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                if (evicted) {
                    weakBitmapCache.put(key, new WeakReference<>(oldValue));
                }
            }
        };
    }

    /**
     * Shown in an ImageView while its bitmap is being decoded.
     */
    public void setDefaultBitmap(Bitmap bitmap) {
        defaultBitmap = bitmap;
    }

    /**
     * Decodes the image at path on a background thread. Returns null when it cannot be decoded.
     */
    public abstract Drawable decodeDrawable(String path);

    /**
     * Shows the default bitmap, then the decoded image of path once it is ready, unless the view
     * has been rebound to another path meanwhile.
     */
    public void loadImage(final String path, final ImageView imageView) {
        imageView.setTag(path);
        if (defaultBitmap != null) {
            imageView.setImageBitmap(defaultBitmap);
        }
        new SerialAsyncTask<Void, Void, Drawable>() {
            @Override
            protected Drawable doInBackground(Void... params) {
                if (destroyed) {
                    return null;
                }
                return decodeDrawable(path);
            }

            @Override
            protected void onPostExecute(Drawable drawable) {
                if (drawable == null || destroyed) {
                    return;
                }
                if (drawable instanceof BitmapDrawable) {
                    bitmapCache.put(path, ((BitmapDrawable) drawable).getBitmap());
                }
                if (path.equals(imageView.getTag())) {
                    imageView.setImageDrawable(drawable);
                }
            }
        }.executeSerial();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }
}
