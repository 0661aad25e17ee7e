/*
 * Stand-in for youtubeExtractor's VideoMeta (not served): the extracted video's id and title.
 */
package at.huber.youtubeExtractor;

public class VideoMeta {
    private final String videoId;
    private final String title;

    VideoMeta(String videoId, String title) {
        this.videoId = videoId;
        this.title = title;
    }
}
