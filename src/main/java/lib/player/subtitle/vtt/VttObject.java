package lib.player.subtitle.vtt;

import lib.player.subtitle.model.SubtitleObject;

/**
 * The cues read from a WebVTT (.vtt) file.
 */
public class VttObject extends SubtitleObject {
}
