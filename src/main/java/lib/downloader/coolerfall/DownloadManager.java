package lib.downloader.coolerfall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads requests over OkHttp on a pool of threads, taking higher priorities first. A request
 * runs only on an allowed network type; otherwise it waits until a connectivity change allows it.
 * A file already partly written is resumed with a Range request. Failed attempts are retried
 * retryTime times, retryInterval apart. Callbacks are delivered on the main thread; a cancelled
 * request gets no further callbacks.
 */
public final class DownloadManager {
    private final Context context;
    private final OkHttpClient client = new OkHttpClient();
    private final ThreadPoolExecutor executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, DownloadRequest> requests = new ConcurrentHashMap<>();
    private final List<DownloadRequest> waiting = new ArrayList<>();
    private final AtomicInteger lastId = new AtomicInteger();

    private DownloadManager(Context context, int threadPoolSize) {
        this.context = context.getApplicationContext();
        executor = new ThreadPoolExecutor(threadPoolSize, threadPoolSize, 0, TimeUnit.MILLISECONDS,
                new PriorityBlockingQueue<Runnable>());
        this.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                resumeWaiting();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static class Builder {
        private Context context;
        private int threadPoolSize = 3;

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder threadPoolSize(int threadPoolSize) {
            this.threadPoolSize = threadPoolSize;
            return this;
        }

        public DownloadManager build() {
            return new DownloadManager(context, threadPoolSize);
        }
    }

    /**
     * Returns the id given to the request, or -1 when a request for the same url is still running.
     */
    public synchronized int add(DownloadRequest request) {
        for (DownloadRequest r : requests.values()) {
            if (r.url.equals(request.url)) return -1;
        }
        request.id = lastId.incrementAndGet();
        requests.put(request.id, request);
        executor.execute(new Job(request));
        return request.id;
    }

    public boolean isDownloading(int downloadId) {
        return requests.containsKey(downloadId);
    }

    public void cancel(int downloadId) {
        DownloadRequest request = requests.remove(downloadId);
        if (request == null) return;
        request.canceled = true;
        Call call = request.call;
        if (call != null) call.cancel();
        synchronized (waiting) {
            waiting.remove(request);
        }
    }

    public void cancelAll() {
        for (Integer id : new ArrayList<>(requests.keySet())) {
            cancel(id);
        }
    }

    /**
     * Cancels the requests writing to this path and deletes the file.
     */
    public void remove(String filePath) {
        for (DownloadRequest r : new ArrayList<>(requests.values())) {
            if (r.destinationFilePath.equals(filePath)) cancel(r.id);
        }
        new File(filePath).delete();
    }

    private void resumeWaiting() {
        List<DownloadRequest> ready = new ArrayList<>();
        synchronized (waiting) {
            for (DownloadRequest r : new ArrayList<>(waiting)) {
                if (isNetworkAllowed(r)) {
                    waiting.remove(r);
                    ready.add(r);
                }
            }
        }
        for (DownloadRequest r : ready) executor.execute(new Job(r));
    }

    private boolean isNetworkAllowed(DownloadRequest request) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return false;
        int type = info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET
                ? DownloadRequest.NETWORK_WIFI : DownloadRequest.NETWORK_MOBILE;
        return (request.allowedNetworkTypes & type) != 0;
    }

    private void post(DownloadRequest request, Runnable callback) {
        mainHandler.post(() -> {
            if (!request.canceled) callback.run();
        });
    }

    private void run(DownloadRequest request) {
        for (int attempt = 0; !request.canceled; attempt++) {
            if (!isNetworkAllowed(request)) {
                synchronized (waiting) {
                    waiting.add(request);
                }
                return;
            }
            try {
                download(request);
                requests.remove(request.id);
                post(request, () -> request.downloadCallback.onSuccess(request.id, request.destinationFilePath));
                return;
            } catch (IOException e) {
                if (request.canceled) return;
                if (attempt >= request.retryTime) {
                    requests.remove(request.id);
                    int code = e instanceof DownloadException ? ((DownloadException) e).getCode() : 0;
                    post(request, () -> request.downloadCallback.onFailure(request.id, code, e.getMessage()));
                    return;
                }
                post(request, () -> request.downloadCallback.onRetry(request.id));
                try {
                    Thread.sleep(request.retryIntervalMs);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }

    /**
     * Writes the body into the destination file, appending when the server answers a Range
     * request with 206. A total of 0 means the size is unknown.
     */
    private void download(DownloadRequest request) throws IOException {
        File file = new File(request.destinationFilePath);
        long written = file.exists() ? file.length() : 0;
        Request.Builder builder = new Request.Builder().url(request.url);
        if (request.headers != null) {
            for (Map.Entry<String, String> header : request.headers.entrySet())
                builder.header(header.getKey(), header.getValue());
        }
        if (written > 0) builder.header("Range", "bytes=" + written + "-");
        Call call = client.newCall(builder.build());
        request.call = call;
        if (request.canceled) call.cancel();
        try (Response response = call.execute()) {
            if (response.code() == 416 && written > 0) {
                // The file was already whole.
                final long size = written;
                post(request, () -> request.downloadCallback.onProgress(request.id, size, size));
                return;
            }
            if (!response.isSuccessful())
                throw new DownloadException(response.code(), "HTTP " + response.code() + " " + response.message() + ": " + request.url);
            ResponseBody body = response.body();
            boolean append = response.code() == 206;
            if (!append) written = 0;
            long total = body.contentLength() < 0 ? 0 : written + body.contentLength();
            final long startTotal = total;
            post(request, () -> request.downloadCallback.onStart(request.id, startTotal));
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            long lastProgress = System.currentTimeMillis();
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file, append)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (request.canceled) throw new IOException("canceled");
                    out.write(buffer, 0, n);
                    written += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= request.progressIntervalMs) {
                        lastProgress = now;
                        final long bytes = written;
                        post(request, () -> request.downloadCallback.onProgress(request.id, bytes, startTotal));
                    }
                }
            }
            final long bytes = written;
            final long done = total == 0 ? written : total;
            post(request, () -> request.downloadCallback.onProgress(request.id, bytes, done));
        } finally {
            request.call = null;
        }
    }

    /**
     * Queued in the executor's priority queue: higher priority first, then in the order added.
     */
    private class Job implements Runnable, Comparable<Job> {
        final DownloadRequest request;

        Job(DownloadRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            DownloadManager.this.run(request);
        }

        @Override
        public int compareTo(Job other) {
            int byPriority = other.request.priority.compareTo(request.priority);
            return byPriority != 0 ? byPriority : Integer.compare(request.id, other.request.id);
        }
    }
}
