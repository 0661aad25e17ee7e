package lib.downloader.coolerfall;

import java.io.IOException;

/**
 * Bundles an error code with the exception message
 *
 */
public final class DownloadException extends IOException {
    private int code = 0;

    /**
     * Package-private, so only this package creates it; code defaults to 0.
     */
    DownloadException(int code, String message) {
        super(message);
        this.code = code;
    }

    int getCode() {
        return code;
    }
}
