package lib.player.subtitle.srt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads SubRip: blocks of "counter", "start --> end", text lines, separated by blank lines. A
 * block whose timing line can't be read refuses the file (IOException). Strict mode also asks
 * for the counter and for end not before start; otherwise these may be missing or off.
 */
public class SrtParser {
    private final String charset;

    public SrtParser(String charset) {
        this.charset = charset;
    }

    public SrtObject parse(InputStream is, boolean strict) throws IOException {
        SrtObject srt = new SrtObject();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, charset))) {
            String line;
            int lineNumber = 0;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                if (lineNumber == 1 && line.startsWith("\uFEFF"))
                    line = line.substring(1);
                if (line.trim().isEmpty())
                    continue;

                String id = null;
                if (!line.contains("-->")) {
                    id = line.trim();
                    if (strict && !id.matches("\\d+"))
                        throw new IOException("line " + lineNumber + ": counter expected: " + line);
                    line = reader.readLine();
                    lineNumber++;
                } else if (strict) {
                    throw new IOException("line " + lineNumber + ": counter missing");
                }

                lineNumber = srt.readCue(reader, id, line, lineNumber, strict);
            }
        }
        return srt;
    }
}
