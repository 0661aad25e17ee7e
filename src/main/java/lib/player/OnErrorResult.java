package lib.player;

import lib.imedia.IMedia;

/**
 * An error and the media it happened to.
 */
public class OnErrorResult {
    public Exception exception;
    public IMedia media;

    public OnErrorResult(Exception exception, IMedia media) {
        this.exception = exception;
        this.media = media;
    }
}
