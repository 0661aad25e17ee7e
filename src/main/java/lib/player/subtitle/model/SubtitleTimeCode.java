package lib.player.subtitle.model;

/**
 * A point in a subtitle's timeline, in milliseconds from the start.
 */
public class SubtitleTimeCode {
    private final long time;

    public SubtitleTimeCode(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    /**
     * "hh:mm:ss" plus the milliseconds after the given separator ("," for srt, "." for vtt).
     */
    public String format(char millisSeparator) {
        return String.format("%02d:%02d:%02d%c%03d", time / 3600000, time / 60000 % 60, time / 1000 % 60, millisSeparator, time % 1000);
    }

    /**
     * Reads "hh:mm:ss,mmm", "hh:mm:ss.mmm" or "mm:ss.mmm"; returns null when the text is none of
     * these.
     */
    public static SubtitleTimeCode parse(String text) {
        String[] parts = text.trim().split("[:,.]");
        if (parts.length < 3 || parts.length > 4 || parts[parts.length - 1].length() != 3)
            return null;
        try {
            long time = 0;
            for (int i = 0; i < parts.length - 1; i++)
                time = time * 60 + Integer.parseInt(parts[i]);
            return new SubtitleTimeCode(time * 1000 + Integer.parseInt(parts[parts.length - 1]));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
