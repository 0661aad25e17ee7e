package lib.downloader.coolerfall;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;

/**
 * One file to download: made by the Builder, run by DownloadManager.
 */
public final class DownloadRequest {
    /**
     * Bits of allowedNetworkTypes: 2 is Wi-Fi only, 3 is Wi-Fi or mobile.
     */
    public static final int NETWORK_MOBILE = 1;
    public static final int NETWORK_WIFI = 2;

    String url;
    Map<String, String> headers;
    int retryTime;
    long retryIntervalMs = 1000;
    long progressIntervalMs = 1000;
    Priority priority = Priority.NORMAL;
    int allowedNetworkTypes = NETWORK_MOBILE | NETWORK_WIFI;
    String destinationFilePath;
    DownloadCallback downloadCallback = new DownloadCallback() {
    };

    int id;
    volatile boolean canceled;
    volatile Call call;

    public static class Builder {
        private final DownloadRequest request = new DownloadRequest();

        public Builder url(String url) {
            request.url = url;
            return this;
        }

        public Builder headers(Map<String, String> headers) {
            request.headers = headers;
            return this;
        }

        public Builder retryTime(int retryTime) {
            request.retryTime = retryTime;
            return this;
        }

        public Builder retryInterval(long interval, TimeUnit unit) {
            request.retryIntervalMs = unit.toMillis(interval);
            return this;
        }

        public Builder progressInterval(long interval, TimeUnit unit) {
            request.progressIntervalMs = unit.toMillis(interval);
            return this;
        }

        public Builder priority(Priority priority) {
            request.priority = priority;
            return this;
        }

        public Builder allowedNetworkTypes(int types) {
            request.allowedNetworkTypes = types;
            return this;
        }

        public Builder destinationFilePath(String filePath) {
            request.destinationFilePath = filePath;
            return this;
        }

        public Builder downloadCallback(DownloadCallback callback) {
            request.downloadCallback = callback;
            return this;
        }

        public DownloadRequest build() {
            if (request.url == null || request.destinationFilePath == null)
                throw new IllegalArgumentException("url and destinationFilePath are required");
            return request;
        }
    }
}
