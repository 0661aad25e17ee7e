/*
 * Writes the header and a blank line. Then, for each cue in list order, it writes an optional id
 * line, the timing with "." before the milliseconds, and the text followed by the blank line that
 * separates cues.
 */
package lib.player.subtitle.vtt;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import lib.player.subtitle.model.SubtitleCue;
import lib.player.subtitle.model.SubtitleObject;

/**
 * Writes any parsed subtitle (srt or vtt) as WebVTT and closes the stream.
 */
public class VttWriter {
    private final String charset;

    public VttWriter(String charset) {
        this.charset = charset;
    }

    public void write(SubtitleObject subtitle, OutputStream os) throws IOException {
        // try-with-resources closes the writer, and with it the caller's stream, even on failure.
        try (Writer writer = new OutputStreamWriter(os, charset)) {
            writer.write("WEBVTT\n\n");
            for (SubtitleCue cue : subtitle.getCues()) {
                if (cue.getId() != null)
                    writer.write(cue.getId() + "\n");
                // Hours are not capped at 24: 90061001 ms is written as 25:01:01.001.
                writer.write(cue.getStartTime().format('.') + " --> " + cue.getEndTime().format('.') + "\n");
                writer.write(cue.getText() + "\n\n");
            }
        }
    }
}
