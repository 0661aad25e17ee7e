package lib.player.subtitle.vtt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads WebVTT: a "WEBVTT" header, then blocks separated by blank lines. NOTE, STYLE and REGION
 * blocks are skipped; a cue is an optional id line, "start --> end [settings]" and text lines. A
 * missing header or a timing line that can't be read refuses the file (IOException); strict mode
 * also refuses a cue that ends before it starts.
 */
public class VttParser {
    private final String charset;

    public VttParser(String charset) {
        this.charset = charset;
    }

    public VttObject parse(InputStream is, boolean strict) throws IOException {
        VttObject vtt = new VttObject();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, charset))) {
            String line = reader.readLine();
            if (line != null && line.startsWith("\uFEFF"))
                line = line.substring(1);
            if (line == null || !(line.equals("WEBVTT") || line.startsWith("WEBVTT ") || line.startsWith("WEBVTT\t")))
                throw new IOException("not a WebVTT file: header missing");
            // the header block may go on with more lines up to the first blank one
            while ((line = reader.readLine()) != null && !line.trim().isEmpty()) ;

            int lineNumber = 1;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                if (line.trim().isEmpty())
                    continue;
                if (line.startsWith("NOTE") || line.startsWith("STYLE") || line.startsWith("REGION")) {
                    while ((line = reader.readLine()) != null && !line.trim().isEmpty())
                        lineNumber++;
                    continue;
                }

                String id = null;
                if (!line.contains("-->")) {
                    id = line;
                    line = reader.readLine();
                    lineNumber++;
                }

                lineNumber = vtt.readCue(reader, id, line, lineNumber, strict);
            }
        }
        return vtt;
    }
}
