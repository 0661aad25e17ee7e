package lib.downloader.coolerfall;

/**
 * Order in which queued requests are taken by the download threads.
 */
public enum Priority {
    LOW,
    NORMAL,
    HIGH
}
