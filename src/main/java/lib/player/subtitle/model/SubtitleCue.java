/*
 * A cue whose id and text are fixed when it is built, while its start and end times can be
 * replaced. This lets Resync shift timings in place without rebuilding cues. Nothing checks that
 * the end follows the start or that the times are non-null.
 */
package lib.player.subtitle.model;

/**
 * One cue: an optional id, when it shows and hides, and its text (lines joined by "\n").
 */
public class SubtitleCue {
    private final String id;
    private SubtitleTimeCode startTime;
    private SubtitleTimeCode endTime;
    private final String text;

    public SubtitleCue(String id, SubtitleTimeCode startTime, SubtitleTimeCode endTime, String text) {
        this.id = id;
        this.startTime = startTime;
        this.endTime = endTime;
        this.text = text;
    }

    /**
     * May be null when the file had no id line, and VttWriter then writes no id.
     */
    public String getId() {
        return id;
    }

    public SubtitleTimeCode getStartTime() {
        return startTime;
    }

    public void setStartTime(SubtitleTimeCode startTime) {
        this.startTime = startTime;
    }

    public SubtitleTimeCode getEndTime() {
        return endTime;
    }

    public void setEndTime(SubtitleTimeCode endTime) {
        this.endTime = endTime;
    }

    public String getText() {
        return text;
    }
}
