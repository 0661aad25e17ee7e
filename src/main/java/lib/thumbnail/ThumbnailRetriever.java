/*
 * Hands out thumbnail bitmaps for URIs one at a time on a background thread, giving every caller
 * of the same URI the same task. requestBitmap registers a completion source and queues the URI,
 * and it starts the chain only when it has just added the sole pending entry. Each background step
 * takes the next queued URI and picks a source for it. The step then calls onRequestComplete,
 * which settles the task and starts the following step, so the queue drains in order until it is
 * empty.
 */
package lib.thumbnail;

import android.graphics.Bitmap;
import android.util.Log;

import bolts.Task;
import bolts.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import lib.imedia.IMedia;
import lib.mediafinder.ContentTypeRequester;
import lib.utils.ContentTypeResolver;

public class ThumbnailRetriever {

    static final String TAG=ThumbnailRetriever.class.getSimpleName();

    /**
     * One completion source per URI, so duplicate requests share one task. An entry is removed
     * only when its request completes. Requests come from the caller's thread and completions from
     * background threads, so both hold the class lock; the background step takes from a
     * synchronized queue.
     */
    static HashMap<String, TaskCompletionSource<Bitmap>> _tasks = new HashMap<>();
    static List<String> _uriQueue = Collections.synchronizedList(new ArrayList<>());

    public ThumbnailRetriever() {

    }

    /**
     * Returns the shared task for a URI already pending; otherwise it queues the URI. For example,
     * after requestBitmap("a") and then requestBitmap("b"), only "a" starts a step, and "b" waits
     * until "a" completes.
     */
    public static synchronized Task<Bitmap> requestBitmap(final String uri) {
        if (_tasks.containsKey(uri)) {
            return _tasks.get(uri).getTask();
        }
        _uriQueue.add(uri);
        TaskCompletionSource<Bitmap> task = new TaskCompletionSource<>();
        _tasks.put(uri, task);

        // A size of 1 means no step is running, so one must be started; with more entries, a
        // running step will reach this URI.
        if (_tasks.size()==1) {
            requestNext();
        }

        return task.getTask();
    }

     static void requestNext() {

        Log.i(TAG, String.format("requestNext tasks:%s, urlQueue:%s ", _tasks.size(), _uriQueue.size()));

        // Picks the source by URI: ".m3u8" anywhere means a playlist thumbnail, a non-"http" URI
        // is read as a local video frame, and an http URI is fetched only if its content type
        // resolves to video. Any other http URI completes with null.
        Task.callInBackground(() -> {
            if (_uriQueue.size() > 0) {
                final String uri = _uriQueue.remove(0);
                if (uri.contains(".m3u8")) {
                    return ThumbnailM3U8.getBitmap(uri).continueWith(task -> {
                        onRequestComplete(uri, task.getResult());
                        return null;
                    });
                } else if (!uri.startsWith("http")) {
                    return Thumbnail.retrieveVideoFrame(uri).continueWith(task -> {
                        onRequestComplete(uri, task.getResult());
                        return null;
                    });
                } else {
                    return ContentTypeRequester.requestOne(uri).continueWithTask(task -> {
                        IMedia media = task.getResult();
                        boolean isValid = media != null && ContentTypeResolver.isVideo(media.type());
                        if (isValid) {
                            return Thumbnail.retrieveVideoFrame(uri).continueWith(task1 -> {
                                onRequestComplete(uri, task1.getResult());
                                return null;
                            });
                        } else {
                            onRequestComplete(uri, null);
                            return null;
                        }
                    });
                }
            } else {
                // An empty queue ends the chain; the next requestBitmap that finds no pending
                // entries restarts it.
                return Task.forResult(null);
            }
        });

    }

    static synchronized void onRequestComplete(String uri, Bitmap bitmap) {

        Log.i(TAG, String.format("onRequestComplete tasks:%s, urlQueue:%s ", _tasks.size(), _uriQueue.size()));

        // The entry is removed before requestNext, so a later request for the same URI starts a
        // fresh retrieval.
        _tasks.remove(uri).setResult(bitmap);
        requestNext();
    }
}
