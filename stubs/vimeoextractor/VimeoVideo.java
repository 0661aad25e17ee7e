/*
 * Stand-in for vimeoextractor's VimeoVideo (not served): a video's title, and its stream and
 * thumbnail urls keyed by quality (e.g. "720p").
 */
package vimeoextractor;

import java.util.Map;

public class VimeoVideo {
    private final String title;
    private final Map<String, String> streams;
    private final Map<String, String> thumbs;

    VimeoVideo(String title, Map<String, String> streams, Map<String, String> thumbs) {
        this.title = title;
        this.streams = streams;
        this.thumbs = thumbs;
    }

    public String getTitle() {
        return title;
    }

    public Map<String, String> getStreams() {
        return streams;
    }

    public Map<String, String> getThumbs() {
        return thumbs;
    }
}
