package lib.player.subtitle.srt;

import lib.player.subtitle.model.SubtitleObject;

/**
 * The cues read from a SubRip (.srt) file.
 */
public class SrtObject extends SubtitleObject {
}
