/*
 * Tags are seeded into ShadowMediaMetadataRetriever, keyed by data source, before the screen
 * opens, so the metadata task finds them when a row is inspected. trackInfo drives the long-press
 * menu to Track info, checks that the progress dialog shows first, then settles and returns the
 * info dialog. assertSections checks the title, then for each of the five sections in SECTIONS
 * order the visibility of its _heading, _line and _text views and, if shown, the text. close
 * dismisses a dialog with OK so the same screen can open another. The stream tests need a status
 * page, either the port 8000 server or one the test starts; statusLineParser calls
 * StreamMetadataTask.parse without any screen.
 */
package com.miritix.alainmoloto;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;

/**
 * Track info (the long-press menu's "Track info"): dialog 3 while a task reads the track's
 * metadata, then dialog 2 with the sections that have text.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The order matches the texts that follow the title in assertSections; each name plus a suffix
     * is looked up as a view id.
     */
    private static final String[] SECTIONS = { "artist", "album", "year", "shoutcast", "description" };

    private Device device;
    /**
     * Only the stream tests set it; tearDown stops it when set.
     */
    private MediaServer server;

    @Before
    public void setUp() throws Exception {
        device = new Device();
    }

    @After
    public void tearDown() {
        if (null != server) {
            server.stop();
        }
    }

    @Test
    public void bundledToneShowsItsTags() throws Exception {
        // The device names a bundled tone by its duration: all three last 500 ms.
        DataSource tone = DataSource.toDataSource("wav:500");
        ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_TITLE, "Sine 440");
        ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_ARTIST, "Alain Moloto");
        ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_YEAR, "2024");
        // Row 0 is Tone A: the tags replace its title, while the description is still the
        // playlist's and the stream section stays hidden.
        Dialog info = trackInfo(start(Audio539335.class), 0);
        assertSections(info, "Sine 440", "Alain Moloto", "Tones", "2024", null, "A sine tone at 440 Hz");
    }

    @Test
    public void remoteFileShowsItsTagsAndAnUntaggedToneFallsBack() throws Exception {
        // Keyed by the served URL, so only the downloaded Remote Tone A gets these two tags; album
        // stays hidden.
        ShadowMediaMetadataRetriever.addMetadata(Device.SERVER + "tone_a.wav", METADATA_KEY_ARTIST, "Moloto");
        ShadowMediaMetadataRetriever.addMetadata(Device.SERVER + "tone_a.wav", METADATA_KEY_YEAR, "1999");
        Activity activity = start(Audio539377.class);
        // Closed with OK first, so the next Track info opens the dialog again.
        close(assertSections(trackInfo(activity, 1), "Remote Tone A", "Moloto", null, "1999", null,
                "A sine tone at 440 Hz, downloaded"));
        // The bundled tone has no tags: the playlist's title and description stand in.
        assertSections(trackInfo(activity, 0), "Tone C", null, null, null, null, "A sine tone at 880 Hz");
    }

    @Test
    public void liveStreamShowsListenerFiguresAndSong() throws Exception {
        // The stream row reads the listener figures from this server's status page.
        server = Device.serveOn8000();
        Dialog info = trackInfo(start(Audio539335.class), 2);
        // The expected text is joined with the platform line separator, the same one the dialog
        // uses.
        String nl = System.getProperty("line.separator");
        String figures = text(info, R.id.shoutcast_text);
        // The listener counts depend on who else listens to the server.
        assertTrue(figures, figures.matches("Online" + nl + "Listeners: \\d+ \\(\\d+ unique\\)" + nl
                + "Peak listeners: \\d+" + nl + "Maximum listeners: 32" + nl + "Bitrate: 128 kbps"));
        // The title is the stream's name, a blank line, then the song from the status line.
        assertSections(info, "Tone Radio" + nl + nl + "Tone A (440 Hz)", null, null, null, figures,
                "A live stream of tone A");
    }

    @Test
    public void streamWhoseStatusPageFailsShowsItsItemAndIsNotFetchedAgain() throws Exception {
        // Starting and stopping a server on a free port leaves a port where nothing listens, so
        // the status request fails.
        MediaServer probe = MediaServer.start(0, new File("stubs/media"));
        int port = probe.getPort();
        probe.stop();
        Activity activity = start(Audio539335.class);
        RecyclerView list = activity.findViewById(R.id.recycler);
        AudioItem stream = (AudioItem) ((TrackAdapter) list.getAdapter()).getItem(2);
        // The URI is changed on the adapter's item, the one the track info reads.
        stream.uri = "http://localhost:" + port + "/stream";

        // After the failure the playlist title stays and the stream section is hidden.
        close(assertSections(trackInfo(activity, 2), "Tone Radio", null, null, null, null,
                "A live stream of tone A"));
        // Now the page would answer, but the stream is not asked again.
        server = MediaServer.start(port, new File("stubs/media"));
        // Same result although the page now answers, so the failed stream is not fetched again.
        assertSections(trackInfo(activity, 2), "Tone Radio", null, null, null, null, "A live stream of tone A");
    }

    @Test
    public void statusLineParser() {
        // The fields map in order to current, online, peak, maximum, unique, bitrate and song;
        // here 3, 1, 5, 32, 2 and 128, with "Song, Part 2" keeping the comma after the sixth
        // field.
        StreamInfo info = StreamMetadataTask.parse("<html><body>3,1,5,32,2,128,Song, Part 2</body></html>");
        assertEquals("3 1 5 32 2 128 Song, Part 2", info.currentListeners + " " + info.online + " "
                + info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " "
                + info.bitrate + " " + info.getDescription());
        // A bare line without a song: the title is empty, never null.
        assertEquals("", StreamMetadataTask.parse("0,0,0,32,0,64,\n").getDescription());
        // Six fields and no song field give null.
        assertNull(StreamMetadataTask.parse("3,1,5,32,2,128"));
        // A field that is not a number, here "five", gives null.
        assertNull(StreamMetadataTask.parse("<html><body>3,1,five,32,2,128,Song</body></html>"));
    }

    private Activity start(Class<? extends Activity> screen) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        device.settle();
        return activity;
    }

    /**
     * Long-presses the row, selects "Track info" in its context menu, and returns dialog 2 once
     * the fetch behind dialog 3 is done.
     */
    private Dialog trackInfo(Activity activity, int row) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // performLongClick returns true only if the row handled the long press.
        assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        int index = 0;
        // Searches by label; if the menu had no Track info entry, getItem would run past the end
        // and throw.
        while (!"Track info".equals(entries.getItem(index).toString())) {
            index++;
        }
        shadowOf(menu).clickOnItem(index);
        // The progress dialog is already showing before anything runs.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        device.settle();
        // After settling, the latest dialog is the info dialog, recognised by its scroll view.
        Dialog info = ShadowDialog.getLatestDialog();
        assertNotNull(info.findViewById(R.id.scrollview));
        assertTrue(info.isShowing());
        // Android prepares a managed dialog each time showDialog shows it, Robolectric's
        // showDialog only when it creates it: a dialog shown again is prepared here.
        ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog",
                ClassParameter.from(int.class, 2), ClassParameter.from(Dialog.class, info));
        return info;
    }

    // The user closes the dialog with OK.
    private static void close(Dialog info) {
        // button1 is the positive button, OK.
        info.findViewById(android.R.id.button1).performClick();
        // Runs the main looper's pending work so the dismissal has happened before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(info.isShowing());
    }

    private static Dialog assertSections(Dialog info, String title, String... texts) {
        assertEquals(title, text(info, R.id.title_text));
        for (int i = 0; i < SECTIONS.length; i++) {
            // A null text means the whole section is hidden: heading, line and text all GONE.
            int visibility = null == texts[i] ? View.GONE : View.VISIBLE;
            for (String part : new String[] { "_heading", "_line", "_text" }) {
                assertEquals(SECTIONS[i] + part, visibility,
                        info.findViewById(id(info, SECTIONS[i] + part)).getVisibility());
            }
            if (null != texts[i]) {
                assertEquals(texts[i], text(info, id(info, SECTIONS[i] + "_text")));
            }
        }
        return info;
    }

    private static int id(Dialog dialog, String name) {
        // getIdentifier gives 0 for an unknown name, and the lookup then finds no view.
        return dialog.getContext().getResources().getIdentifier(name, "id",
                dialog.getContext().getPackageName());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
