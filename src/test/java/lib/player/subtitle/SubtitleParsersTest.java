/*
 * Checks the subtitle readers and the VTT writer through in-memory UTF-8 streams. SRT and VTT text
 * is parsed into a SubtitleObject, written back as VTT and compared with the VTT constant. Other
 * checks cover VTT header, NOTE and cue-settings lines, a Resync shift that stops at zero, and
 * inputs that must raise IOException. Judging by the backwards cue, the second argument to parse
 * switches the check that a cue ends after it starts: with true it is refused, with false it is
 * kept.
 */
package lib.player.subtitle;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import lib.player.subtitle.model.SubtitleObject;
import lib.player.subtitle.srt.SrtParser;
import lib.player.subtitle.vtt.VttParser;
import lib.player.subtitle.vtt.VttWriter;

import org.junit.Test;

/** The subtitle files' rules: what the parsers read, what the writer puts back, what they refuse. */
public class SubtitleParsersTest {
    /**
     * Both round trips must reproduce this text exactly, so it pins the writer's LF line endings,
     * dotted milliseconds, id lines and the blank line after every cue, including the last.
     */
    static final String VTT = "WEBVTT\n\n1\n00:00:01.000 --> 00:00:03.500\nThe lamp was lit at dusk.\n\n"
            + "2\n00:00:04.000 --> 00:00:06.000\nThree ships passed\nbefore midnight.\n\n";

    /**
     * Encodes as UTF-8 to match the "UTF-8" charset the parsers are built with, so the SRT input's
     * BOM reaches them as its encoded bytes.
     */
    static ByteArrayInputStream in(String s) { return new ByteArrayInputStream(s.getBytes(UTF_8)); }

    /**
     * Decodes the output with the same charset the writer was given, so it compares as a plain
     * string.
     */
    static String vtt(SubtitleObject s) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new VttWriter("UTF-8").write(s, out);
        return out.toString("UTF-8");
    }

    @Test
    public void srtAndVttAreReadAndWrittenBackAsVtt() throws IOException {
        // The input has a BOM, CRLF endings, comma-separated milliseconds and no final blank line,
        // while the expected text has none of these, so the parser must drop the BOM and the
        // carriage returns.
        String srt = "\uFEFF1\r\n00:00:01,000 --> 00:00:03,500\r\nThe lamp was lit at dusk.\r\n\r\n"
                + "2\r\n00:00:04,000 --> 00:00:06,000\r\nThree ships passed\r\nbefore midnight.\r\n";
        assertEquals(VTT, vtt(new SrtParser("UTF-8").parse(in(srt), true)));
        assertEquals(VTT, vtt(new VttParser("UTF-8").parse(in(VTT), true)));

        // header text, NOTE blocks, cue settings, a cue without id and minutes-only times
        SubtitleObject v = new VttParser("UTF-8").parse(in("WEBVTT - Harbour\nKind: captions\n\nNOTE by hand\nskip me\n\n"
                + "00:00.500 --> 00:02.000 align:start\nGulls over the water.\n"), true);
        assertEquals(1, v.getCues().size());
        // A cue with no id line gets a null id, not an empty one.
        assertNull(v.getCues().get(0).getId());
        // The minutes-only form "00:00.500" is 0 minutes and 0.5 seconds, which is 500 ms.
        assertEquals(500, v.getCues().get(0).getStartTime().getTime());
        assertEquals(2000, v.getCues().get(0).getEndTime().getTime());

        // Shifting back 1000 ms gives a start of 500 − 1000 = −500, held at 0, and an end of 2000
        // − 1000 = 1000.
        Resync.INSTANCE.apply(v, 1000); // never below zero
        assertEquals(0, v.getCues().get(0).getStartTime().getTime());
        assertEquals(1000, v.getCues().get(0).getEndTime().getTime());
    }

    @Test
    public void malformedFilesAreRefused() throws IOException {
        // The cue ends at 1 s but starts at 5 s.
        String backwards = "1\n00:00:05,000 --> 00:00:01,000\nback\n";
        assertEquals(1, new SrtParser("UTF-8").parse(in(backwards), false).getCues().size());
        // Refused in strict mode: the backwards cue, a cue with no counter line, and text before
        // the first counter.
        for (String bad : new String[]{backwards, "00:00:01,000 --> 00:00:02,000\nno counter\n", "x\n1\n00:00:01,000 --> 00:00:02,000\nA\n"})
            refused(() -> new SrtParser("UTF-8").parse(in(bad), true));
        // A time with no milliseconds is refused even with the order check off.
        refused(() -> new SrtParser("UTF-8").parse(in("1\n00:00:01 --> 00:00:02,000\nshort time\n"), false));
        // The VTT reader needs the WEBVTT header whatever the flag says.
        refused(() -> new VttParser("UTF-8").parse(in("1\n00:00:01.000 --> 00:00:02.000\nno header\n"), false));
        // A "->" arrow in place of "-->" makes the time line unreadable.
        refused(() -> new VttParser("UTF-8").parse(in("WEBVTT\n\n00:00:01.000 -> 00:00:02.000\nbad arrow\n"), false));
    }

    /**
     * Lets each lambda throw IOException so refused can catch exactly that type.
     */
    interface Parse { Object run() throws IOException; }

    /**
     * Passes only when run throws IOException. Any other exception escapes and fails the test. The
     * AssertionError from fail is not an IOException, so a normal return still fails.
     */
    static void refused(Parse p) {
        try {
            p.run();
            fail("read a malformed file");
        } catch (IOException expected) {
        }
    }
}
