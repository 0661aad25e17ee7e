/*
 * Stand-in for youtubeExtractor's Format (not served): a stream's video height.
 */
package at.huber.youtubeExtractor;

public class Format {
    private final int height;

    Format(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
