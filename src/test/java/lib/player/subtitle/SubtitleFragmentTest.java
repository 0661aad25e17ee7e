/*
 * Follows the subtitle dialog for one media through the whole flow. A MediaServer, started once
 * for the class on a free port, answers the subtitle API. The test writes three empty files to
 * external storage, grants storage permissions and checks that the local scan lists only the two
 * subtitle files. It then searches the API, picks the result, and checks the downloaded .srt was
 * saved as .vtt text with both cues. Finally it opens the resync dialog on that file and reads
 * back the shifted times. waitUntil from DownloadServer waits out each asynchronous step.
 */
package lib.player.subtitle;

import static lib.downloader.DownloadServer.waitUntil;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.connectsdk.core.SubtitleInfo;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import lib.player.MediaBase;
import lib.player.R;
import lib.player.subtitle.model.SubtitleObject;
import lib.player.subtitle.vtt.VttParser;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import servers.MediaServer;

/** The subtitle dialog as the player opens it: local files, the subtitle API, download, .srt to .vtt, resync. */
@RunWith(RobolectricTestRunner.class)
public class SubtitleFragmentTest {
    static MediaServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new MediaServer("stubs/servers/data/media.json");
        server.start(0);
        // Pointing SubtitleBootstrap at the local server means the "lamp keeper" search is
        // answered from its data.
        SubtitleBootstrap.INSTANCE.setBaseUrl("http://127.0.0.1:" + server.port() + "/");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static List<String> labels(ListAdapter adapter) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) labels.add(((SubtitleInfo) adapter.getItem(i)).getLabel());
        return labels;
    }

    @Test
    public void findsDownloadsConvertsEnablesAndResyncs() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        // The files are empty because only their names are matched. readme.txt checks that a file
        // with another extension is left out of the list of two.
        for (String name : new String[]{"harbour.srt", "notes.vtt", "readme.txt"})
            Files.write(new File(storage, name).toPath(), "".getBytes());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaBase media = new MediaBase();
        media.id("http://127.0.0.1/video/harbour.mp4");

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SubtitleFragment fragment = new SubtitleFragment(media);
        fragment.show(activity.getSupportFragmentManager(), "");
        waitUntil(() -> fragment.getView() != null);
        View view = fragment.requireView();
        ListAdapter list = ((ListView) view.findViewById(R.id.list_view)).getAdapter();
        waitUntil(() -> list.getCount() == 2);
        assertTrue(labels(list).containsAll(List.of("harbour.srt", "notes.vtt")));

        // a term as the keyboard leaves it, with a trailing space, finds the file by its name
        ((ArrayAdapter<?>) list).clear();
        fragment.searchFiles("harbour ");
        waitUntil(() -> list.getCount() == 1);
        assertEquals("harbour.srt", labels(list).get(0));

        // not playing: resync is refused
        view.findViewById(R.id.button_resync).performClick();
        waitUntil(() -> "must be playing to do this".equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) view.findViewById(R.id.text_search)).setText("lamp keeper");
        view.findViewById(R.id.button_search).performClick();
        waitUntil(() -> list.getCount() == 1);
        assertEquals("The_Lamp_Keeper.eng.srt", labels(list).get(0));

        // The row is built from the adapter and clicked, which starts the download and the
        // conversion.
        list.getView(0, null, (ListView) view.findViewById(R.id.list_view)).performClick();
        waitUntil(() -> fragment.getSelectedSubtitle() != null);
        String vtt = fragment.getSelectedSubtitle();
        // The converted file keeps the downloaded name with .vtt appended and lies in
        // SubTitleUtil's folder.
        assertEquals(new File(SubTitleUtil.createFolder(), "The_Lamp_Keeper.eng.srt.vtt").getAbsolutePath(), vtt);
        // The expected text is a WEBVTT header followed by each numbered cue, with milliseconds
        // written after a dot.
        assertEquals("WEBVTT\n\n1\n00:00:01.000 --> 00:00:03.500\nThe lamp was lit at dusk.\n\n"
                + "2\n00:00:04.000 --> 00:00:06.000\nThree ships passed\nbefore midnight.\n\n", new String(Files.readAllBytes(new File(vtt).toPath()), UTF_8));
        waitUntil(() -> "subtitle set".equals(ShadowToast.getTextOfLatestToast()));

        // the resync dialog, as the resync button opens it, moves every cue 500 ms earlier
        SubtitleResyncFragment resync = SubtitleResyncFragment.Companion.newInstance(vtt);
        resync.show(activity.getSupportFragmentManager(), "");
        waitUntil(() -> resync.getView() != null);
        // One subtract press moves every cue 500 ms earlier. The first cue's start goes from 1000
        // to 500 ms, and the second cue's end from 6000 to 5500 ms.
        resync.requireView().findViewById(R.id.button_subtract1).performClick();
        // The test waits for button_add1 to become enabled, taking that as the sign the shift has
        // finished, before it reads the file back.
        waitUntil(() -> resync.requireView().findViewById(R.id.button_add1).isEnabled());
        SubtitleObject shifted = new VttParser("utf-8").parse(new FileInputStream(vtt), true);
        assertEquals(500, shifted.getCues().get(0).getStartTime().getTime());
        assertEquals(5500, shifted.getCues().get(1).getEndTime().getTime());
    }
}
