package lib.player.subtitle.model;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A parsed subtitle file: its cues in file order.
 */
public class SubtitleObject {
    private final List<SubtitleCue> cues = new ArrayList<>();

    public List<SubtitleCue> getCues() {
        return cues;
    }

    public void addCue(SubtitleCue cue) {
        cues.add(cue);
    }

    /**
     * Reads the rest of a cue whose timing line ("start --> end [settings]", line lineNumber) was
     * just read, then its text lines up to a blank line or the end, and adds it. An unreadable
     * timing, or in strict mode an end before the start, refuses the file (IOException). Returns
     * the number of the last line read (the blank one that ends the cue).
     */
    public int readCue(BufferedReader reader, String id, String line, int lineNumber, boolean strict) throws IOException {
        String[] times = line == null ? new String[0] : line.split("-->");
        SubtitleTimeCode start = times.length == 2 ? SubtitleTimeCode.parse(times[0]) : null;
        SubtitleTimeCode end = times.length == 2 ? SubtitleTimeCode.parse(times[1].trim().split("\\s+")[0]) : null;
        if (start == null || end == null || (strict && end.getTime() < start.getTime()))
            throw new IOException("line " + lineNumber + ": bad timing: " + line);

        StringBuilder text = new StringBuilder();
        while ((line = reader.readLine()) != null && !line.trim().isEmpty()) {
            lineNumber++;
            if (text.length() > 0)
                text.append('\n');
            text.append(line);
        }
        addCue(new SubtitleCue(id, start, end, text.toString()));
        return lineNumber + 1;
    }
}
