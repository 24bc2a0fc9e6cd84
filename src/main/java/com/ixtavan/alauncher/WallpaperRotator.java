/*
 * Shows wallpaper images from a user-chosen document-tree folder as two full-size layers added to
 * the given parent. refresh reacts only to a change of folder, while next advances to the
 * following image; both go through load. load lists and decodes on a single background thread,
 * then posts back to the main looper. There it saves the chosen image's URI under
 * wallpaper_current and cross-fades to it. The busy flag is set in load and cleared in that posted
 * runnable, so at most one load is in flight. destroy stops the worker.
 */
package com.ixtavan.alauncher;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Rotating wallpaper: two layers, the new image cross-faded in on top. */
final class WallpaperRotator {

    private static final int FADE_MS = 700;

    private final Context context;
    private final ImageView front;
    private final ImageView back;
    /**
     * A single thread keeps loads sequential.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean busy;
    /**
     * Folder currently on screen; it starts empty, so a first refresh with no folder does nothing,
     * and one with a folder loads.
     */
    private String shownFolder = "";

    WallpaperRotator(Context context, FrameLayout parent) {
        // Loading, preferences and toasts use the application context, while the views are built
        // with the context passed in.
        this.context = context.getApplicationContext();
        back = image(context);
        front = image(context);
        // back is added first, so front draws above it.
        parent.addView(back);
        parent.addView(front);
    }

    private static ImageView image(Context context) {
        ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return view;
    }

    /** Show the current wallpaper, from the folder or the system. Load off the UI thread. */
    void refresh() {
        String folder = Prefs.get(context).getString(Prefs.FOLDER, "");
        // With an unchanged folder nothing is reloaded, so the current image stays.
        if (!folder.equals(shownFolder)) {
            shownFolder = folder;
            if (folder.isEmpty()) {
                back.setImageDrawable(null);
                front.setImageDrawable(null);
            } else {
                // false re-shows the remembered image instead of moving on.
                load(false);
            }
        }
    }

    void next() { load(true); }

    void destroy() { worker.shutdownNow(); }

    private void load(boolean advance) {
        final SharedPreferences prefs = Prefs.get(context);
        final String folder = prefs.getString(Prefs.FOLDER, "");
        if (folder.isEmpty()) {
            toast("Long press the screen and choose a wallpaper folder first");
            return;
        }
        // A call made while a load is running is dropped, not queued.
        if (busy) return;
        busy = true;

        // Screen size is read here and handed to the worker, which uses it as the decode target.
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        worker.execute(new Runnable() {
            @Override public void run() {
                Bitmap bitmap = null;
                String used = null;
                try {
                    List<String> images = list(Uri.parse(folder));
                    if (!images.isEmpty()) {
                        // Example with sorted images a, b, c and current b: index 1; advancing
                        // gives 2 (c). From c, advancing wraps to (2+1)%3 = 0. If the current
                        // image is not found, the index is -1 and becomes 0 whether or not
                        // advancing.
                        int index = images.indexOf(prefs.getString(Prefs.CURRENT, ""));
                        if (advance || index < 0) index = (index + 1) % images.size();
                        // Skip any the decoder cannot read, trying each image once.
                        for (int tried = 0; tried < images.size() && bitmap == null; tried++) {
                            // Walks forward from index, wrapping, at most once through the list,
                            // and stops at the first successful decode; used is the last image
                            // tried.
                            used = images.get((index + tried) % images.size());
                            bitmap = decode(Uri.parse(used), metrics.widthPixels, metrics.heightPixels);
                        }
                    }
                } catch (Exception | OutOfMemoryError ignored) { bitmap = null; }

                // Any exception or OutOfMemoryError on the worker leaves bitmap null, and the user
                // sees the toast instead.
                final Bitmap result = bitmap;
                final String chosen = used;
                main.post(new Runnable() {
                    @Override public void run() {
                        // busy is cleared before the null check, so a later call can retry after a
                        // failure.
                        busy = false;
                        if (result == null) {
                            toast("No readable images in the wallpaper folder");
                            return;
                        }
                        prefs.edit().putString(Prefs.CURRENT, chosen).apply();
                        fadeTo(result);
                    }
                });
            }
        });
    }

    private void fadeTo(Bitmap bitmap) {
        // Cancelling a running fade stops its end action from running, so back keeps the image it
        // had.
        front.animate().cancel();
        // front becomes transparent over back, which still shows the previous image. The new
        // bitmap then fades in, and at the end back receives the same bitmap so the next fade
        // starts from it.
        front.setAlpha(0f);
        front.setImageBitmap(bitmap);
        front.animate().alpha(1f).setDuration(FADE_MS).withEndAction(new Runnable() {
            @Override public void run() { back.setImageBitmap(bitmap); }
        });
    }

    private List<String> list(Uri tree) {
        List<String> files = new ArrayList<String>();
        // Lists only the tree root's direct children; subfolders are not searched.
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(
                tree, DocumentsContract.getTreeDocumentId(tree));
        String[] cols = {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_MIME_TYPE};
        Cursor cursor = context.getContentResolver().query(children, cols, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String mime = cursor.getString(1);
                    // Entries without a MIME type or with a non-image type are skipped.
                    if (mime != null && mime.startsWith("image/")) {
                        files.add(DocumentsContract.buildDocumentUriUsingTree(
                                tree, cursor.getString(0)).toString());
                    }
                }
            } finally { cursor.close(); }
            // Stable rotation order regardless of how the provider sorted them.
            Collections.sort(files);
        }
        // Empty when the query returns no cursor.
        return files;
    }

    /** Decode just large enough to cover the screen. */
    private Bitmap decode(Uri uri, int width, int height) throws Exception {
        ContentResolver resolver = context.getContentResolver();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only the dimensions; a non-positive width means the stream could
        // not be decoded, and null is returned.
        bounds.inJustDecodeBounds = true;
        InputStream in = resolver.openInputStream(uri);
        try { BitmapFactory.decodeStream(in, null, bounds); } finally { in.close(); }
        if (bounds.outWidth <= 0) return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles inSampleSize while the longer side stays at least the target. Example: an 8000
        // px side with target 2400 gives 8000/2 = 4000, so 2; then 8000/4 = 2000 < 2400, so it
        // stays 2 and decodes about 4000 px.
        int target = Math.max(width, height);
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= target) {
            options.inSampleSize *= 2;
        }
        in = resolver.openInputStream(uri);
        // The stream is opened again because the bounds pass consumed the first one.
        Bitmap bitmap;
        try { bitmap = BitmapFactory.decodeStream(in, null, options); } finally { in.close(); }

        // Rotation is applied after decoding by copying the bitmap through a rotating matrix with
        // filtering.
        int degrees = rotation(uri);
        if (bitmap != null && degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    /** EXIF orientation in degrees, read through reflection; 0 when it cannot be read. */
    private int rotation(Uri uri) {
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            try {
                // The class is loaded by name through reflection; any failure in loading,
                // construction or the call ends in the catch and returns 0.
                Class<?> type = Class.forName("android.media.ExifInterface");
                Object exif = type.getConstructor(InputStream.class).newInstance(in);
                int orientation = (Integer) type
                        .getMethod("getAttributeInt", String.class, int.class)
                        .invoke(exif, ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // ORIENTATION_NORMAL is the default when the tag is missing. Only the three
                // rotations turn the image; every other value gives 0.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                    case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                    case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                    default: return 0;
                }
            } finally { in.close(); }
        } catch (Exception ignored) { return 0; }
    }

    private void toast(String text) { Toast.makeText(context, text, Toast.LENGTH_SHORT).show(); }
}
