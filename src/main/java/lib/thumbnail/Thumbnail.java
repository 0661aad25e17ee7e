/*
 * Static helpers for getting images into the app. retrieveVideoFrame reads one frame of a video on
 * a background thread with MediaMetadataRetriever. The loadRounded and load methods send images to
 * ImageViews through Picasso, with 15 px rounded corners where asked. bitmap fetches synchronously
 * through Picasso, and getBitmapFromURL downloads and decodes over plain HTTP. Strings starting
 * with "http" go to Picasso as URLs, and any other path is treated as a file and turned into a
 * file URI. The sized loadRounded variants return Bolts tasks that are completed from Picasso
 * Target callbacks.
 */
package lib.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class Thumbnail {
    final static String TAG = Thumbnail.class.getSimpleName();

    /**
     * Any exception is printed and gives a null bitmap, so the returned task succeeds with null
     * rather than failing.
     */
    public static Task<Bitmap> retrieveVideoFrame(final String videoPath) {
        Log.i(TAG, "retriveVideoFrame: " + videoPath);
        return Task.call(() -> {
            MediaMetadataRetriever mmr = null;
            Bitmap bitmap = null;
            try {
                mmr = new MediaMetadataRetriever();

                // A path starting with "/" is opened as a local file and passed by file
                // descriptor. Anything else is treated as a URL and sent with an empty header map.
                if (videoPath.startsWith("/")) {
                    FileInputStream inputStream = new FileInputStream(videoPath);
                    mmr.setDataSource(inputStream.getFD());
                    inputStream.close();
                } else {
                    mmr.setDataSource(videoPath, new HashMap());
                }
                bitmap = mmr.getFrameAtTime();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // The retriever is released in finally, so this also happens after a failure.
                if (mmr != null)
                    mmr.release();
            }
            return bitmap;
        }, Task.BACKGROUND_EXECUTOR);
    }

    public static void loadRounded(String path, @DrawableRes int placeholderRes, ImageView imageView) {
        // A null path also goes to Picasso, so the view still gets the placeholder.
        // RoundedCornersTransformation(15, 0) means a radius of 15 and no margin.
        if(path == null || path.startsWith("http")){
            Picasso.with(imageView.getContext())
                    .load(path)
                    .fit()
                    .transform(new RoundedCornersTransformation(15, 0))
                    .placeholder(placeholderRes)
                    .into(imageView);
        } else {
            loadRounded(Uri.fromFile(new File(path)), placeholderRes, imageView);
        }
    }
    public static void loadRounded(Uri uri, @DrawableRes int placeholderRes, ImageView imageView) {
        Picasso.with(imageView.getContext())
                .load(uri)
                .fit()
                .transform(new RoundedCornersTransformation(15, 0))
                .placeholder(placeholderRes)
                .into(imageView);
    }

    /**
     * Loads the image cropped to a px by px square with rounded corners, shows it in imageView and
     * completes the returned task with the bitmap.
     */
    public static Task<Bitmap> loadRounded(final String path, @DrawableRes final int placeholderRes, final ImageView imageView, final int px) {
        final TaskCompletionSource<Bitmap> tcs = new TaskCompletionSource<>();
        if(path == null || path.startsWith("http")){
            try {
                Target target = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        imageView.setImageBitmap(bitmap);

                        // A TaskCompletionSource can be set only once, so the completion check
                        // stops a second callback from throwing.
                        if (!tcs.getTask().isCompleted())
                            tcs.setResult(bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        // The task fails with no exception attached, so callers can only see that
                        // it failed, not why.
                        if (!tcs.getTask().isCompleted())
                            tcs.setError(null);
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                };
                // keep a strong reference so the target is not garbage collected
                imageView.setTag(target);
                Picasso.with(imageView.getContext())
                        .load(path)
                        .resize(px, px)
                        .centerCrop()
                        .transform(new RoundedCornersTransformation(15, 0))
                        .placeholder(placeholderRes)
                        .into(target);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Non-http paths are passed to the Uri overload, and that overload's task is returned
            // directly.
            return loadRounded(Uri.fromFile(new File(path)), placeholderRes, imageView, px);
        }
        return tcs.getTask();
    }

    public static Task<Bitmap> loadRounded(Uri uri, @DrawableRes final int placeholderRes, final ImageView imageView, final int px) {
        final TaskCompletionSource<Bitmap> tcs = new TaskCompletionSource<>();
        try {
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    imageView.setImageBitmap(bitmap);

                    if (!tcs.getTask().isCompleted())
                        tcs.setResult(bitmap);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    if (!tcs.getTask().isCompleted())
                        tcs.setError(null);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };
            // The tag keeps the anonymous Target strongly reachable from the view while Picasso is
            // loading.
            imageView.setTag(target);
            Picasso.with(imageView.getContext())
                    .load(uri)
                    .resize(px, px)
                    .centerCrop()
                    .transform(new RoundedCornersTransformation(15, 0))
                    .placeholder(placeholderRes)
                    .into(target);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tcs.getTask();
    }


    public static void load(String path, @DrawableRes int placeholderRes, ImageView imageView) {
        // Unlike loadRounded, a null path leaves the view untouched, without even a placeholder.
        if (path == null) return;

        try {
            if (path.startsWith("http")) {
                // RGB_565 uses two bytes per pixel and has no alpha channel, so transparency is
                // lost in exchange for less memory.
                Picasso.with(imageView.getContext())
                        .load(path)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .placeholder(placeholderRes)
                        .into(imageView);
            } else {
                Picasso.with(imageView.getContext())
                        .load(Uri.fromFile(new File(path)))
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .placeholder(placeholderRes)
                        .into(imageView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * get() blocks until the image is decoded, so this must be called off the main thread. It
     * returns null for a null path or when an IOException is caught.
     */
    public static Bitmap bitmap(Context context, String path, @DrawableRes int placeholderRes, int width, int height) {
        if (path == null) return null;

        try {
            if (path.startsWith("http")) {
                return Picasso.with(context)
                        .load(path)
                        .config(Bitmap.Config.RGB_565)
                        .resize(width, height)
                        .placeholder(placeholderRes)
                        .get();
            } else {
                return Picasso.with(context)
                        .load(Uri.fromFile(new File(path)))
                        .config(Bitmap.Config.RGB_565)
                        .resize(width, height)
                        .placeholder(placeholderRes)
                        .get();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Opens the connection, reads it and decodes it on the calling thread. Any exception, or a
     * stream that cannot be decoded, gives null.
     */
    public static android.graphics.Bitmap getBitmapFromURL(String src) {
        try {
            java.net.URL url = new java.net.URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
