package lib.player;

/**
 * How a playlist plays: speed, going on to the next item, shuffle, repeat, resuming items where
 * they were left, and the rewind/forward steps.
 */
public class PlaylistSettings {
    public float PlayBackSpeed = 1.0f;
    public boolean Continuous = true;
    public boolean Shuffle = false;
    public boolean Repeat = false;
    public boolean ResumePosition = true;
    public int SkipBackMs = 15000;
    public int SkipForwardMs = 15000;
}
