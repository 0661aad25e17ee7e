/*
 * Builds connectsdk SubtitleInfo objects whose cues are a JSON array of timed text entries. One
 * create overload parses a local ".vtt" path itself, and the other takes an already parsed
 * SubtitleObject. Both use buildCues for the conversion.
 */
package lib.player.subtitle;

import com.connectsdk.core.SubtitleInfo;

import java.io.FileInputStream;

import lib.player.subtitle.model.SubtitleCue;
import lib.player.subtitle.model.SubtitleObject;
import lib.player.subtitle.vtt.VttParser;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubtitleInfoUtil {
    public static SubtitleInfo create(String url) {
        SubtitleInfo subtitleInfo = new SubtitleInfo.Builder(url).build();

        try {
            // Only paths ending in ".vtt" get cues. For other paths, or when parsing fails, cues
            // stay as the builder left them and the info is still returned.
            if (url.endsWith(".vtt")) {
                subtitleInfo.cues = buildCues(new VttParser("UTF-8").parse(new FileInputStream(url), false));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return subtitleInfo;
    }

    public static SubtitleInfo create(String url, SubtitleObject subtitleObject) {
        SubtitleInfo subtitleInfo = new SubtitleInfo.Builder(url).build();
        subtitleInfo.cues = buildCues(subtitleObject);
        return subtitleInfo;
    }

    /**
     * Produces one {from, to, text} object per cue, in the SubtitleObject's order.
     */
    public static JSONArray buildCues(SubtitleObject subtitleObject) {
        try {
            JSONArray arr = new JSONArray();
            for (SubtitleCue subtitleCue : subtitleObject.getCues()) {
                JSONObject obj = new JSONObject();
                // The time is divided by 1000, so a getTime of 1500 gives "from" 1.5.
                double from = subtitleCue.getStartTime().getTime() * 1.0 / 1000f;
                double to = subtitleCue.getEndTime().getTime() * 1.0 / 1000f;
                obj.put("from", from);
                obj.put("to", to);
                obj.put("text", subtitleCue.getText());
                arr.put(obj);
            }
            return arr;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception while building yields null rather than a partly filled array.
        return null;
    }

}
