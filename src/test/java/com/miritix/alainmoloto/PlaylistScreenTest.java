/*
 * Both tests drive each screen through Robolectric's lifecycle with start and close, and read its
 * titles with rows. check runs one screen three times: first with the port 8000 server up plus a
 * refresh, then behind a proxy that drops every connection, once with the saved playlist file and
 * once after deleting it. A listener from PlaylistManagerTest counts PLAYLIST_EXPANDED broadcasts
 * across all three runs. playWhenExpanded queues a PLAY request at AudioService before the screen
 * exists, then checks where the player ends up. All helpers share the device field, so each test
 * must assign it first.
 */
package com.miritix.alainmoloto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import mediaserver.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each screen's playlist from the app's start: expanded with the podcast's episodes while the
 * stand-in server runs, expanded again by the refresh menu item, saved and read back on the next
 * start, and without the server the screen's other tracks with the feed as one entry.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {

    /**
     * Robolectric's application: the context for starting AudioService and for building the
     * PendingIntent that carries the load request.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created afresh at the top of each test; start, close and playWhenExpanded all dereference
     * it.
     */
    private Device device;

    @Test
    public void eachScreenExpandsRefreshesAndReloadsItsPlaylist() throws Exception {
        device = new Device();
        // Audio539335 has three rows of its own, so it shows five rows once expanded, with the two
        // episodes last; each manager exposes its prefix under a different method name.
        check(Audio539335.class, Audio539335_PlaylistManager.getPrefsKeyPrefix(),
                "Tone A", "Tone B", "Tone Radio");
        // Audio539377 has two rows of its own, so it shows four rows once expanded.
        check(Audio539377.class, Audio539377_PlaylistManager.getPrefix(), "Tone C", "Remote Tone A");
    }

    @Test
    public void aPlayWaitingForItsPlaylistStartsOnceItIsExpanded() throws Exception {
        device = new Device();
        MediaServer server = Device.serveOn8000();
        try {
            // Index 4 is Episode 2: Tone A, Tone B, Tone Radio, Episode 1 and Episode 2 fill
            // positions 0 to 4, and for Audio539377 the same episode sits at 3.
            playWhenExpanded(Audio539335.class,
                    Audio539335_PlaylistManager.createLoadIntent(app, "Audio539335_playlist.json"), 4);
            playWhenExpanded(Audio539377.class,
                    Audio539377_PlaylistManager.createLoadIntent(app, "Audio539377_playlist.json"), 3);
        } finally {
            // stop runs in finally, so the port is freed even when an assertion fails; the null
            // check covers serveOn8000 giving no server.
            if (null != server) {
                server.stop();
            }
        }
    }

    /**
     * The cache's autoplay intent for the last episode, sent before the playlist exists: its load
     * finds no file, and the expansion that the screen's start asks for plays the episode.
     */
    private void playWhenExpanded(Class<? extends Activity> screen, Intent load, int lastEpisode)
            throws Exception {
        // The episode index doubles as request code, so the two calls always make distinct
        // PendingIntents; getService with flags 0 would otherwise hand back the first one if the
        // load intents differed only in extras.
        app.startService(new Intent("com.miritix.alainmoloto.audio.action.PLAY", null, app,
                AudioService.class)
                .putExtra("com.miritix.alainmoloto.extra.TRACK_INDEX", lastEpisode)
                .putExtra("com.miritix.alainmoloto.extra.PLAYLIST_ID", screen.getName())
                .putExtra("com.miritix.alainmoloto.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, lastEpisode, load, 0)));
        ActivityController<? extends Activity> controller = start(screen);
        device.advance(100);
        AudioService player = device.service(AudioService.class.getName());
        // The title shows that the index was applied to the expanded list, where position 4 (or 3)
        // holds Episode 2.
        assertEquals("Episode 2: Tone C", player.getCurrentItem().title);
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        close(controller);
    }

    private void check(Class<? extends Activity> screen, String managerPrefix, String... ownTracks)
            throws Exception {
        // The same name the other test passes to createLoadIntent, for example
        // Audio539335_playlist.json.
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(),
                screen.getSimpleName() + "_playlist.json");
        List<String> expanded = new ArrayList<>(Arrays.asList(ownTracks));
        expanded.addAll(Arrays.asList("Episode 1: Tone B", "Episode 2: Tone C"));
        // Unexpanded, the feed stays a single row titled Tone Podcast after the screen's own
        // titles.
        List<String> unexpanded = new ArrayList<>(Arrays.asList(ownTracks));
        unexpanded.add("Tone Podcast");
        // Registered before the first start so that every expansion counts: 1 after the first
        // start, 2 after the refresh, still 2 when the saved file is read, and 3 when no file is
        // left.
        List<Intent> expansions = PlaylistManagerTest.listen(managerPrefix + "broadcast.",
                "PLAYLIST_EXPANDED");

        MediaServer server = Device.serveOn8000();
        try {
            ActivityController<? extends Activity> controller = start(screen);
            assertEquals(expanded, rows(controller.get()));
            assertTrue(saved.isFile());

            // Refresh expands again and saves again.
            assertTrue(saved.delete());
            Toolbar toolbar = controller.get().findViewById(R.id.toolbar);
            // performIdentifierAction returns true only if the menu handled the item.
            assertTrue(toolbar.getMenu().performIdentifierAction(R.id.refresh, 0));
            device.settle();
            assertEquals(2, expansions.size());
            assertEquals(expanded, rows(controller.get()));
            assertTrue(saved.isFile());
            close(controller);
        } finally {
            if (null != server) {
                server.stop();
            }
        }

        // Without the server: a proxy that hangs up on every request stands in for a feed host
        // that cannot be reached, whatever else runs on port 8000.
        ProxySelector system = ProxySelector.getDefault();
        // Port 0 takes any free port on the loopback address; closing the socket when the try
        // block ends makes accept throw, which ends the thread.
        try (final ServerSocket hangUp = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    while (true) {
                        // Each connection is accepted and closed at once, so a feed request never
                        // gets an answer.
                        hangUp.accept().close();
                    }
                } catch (IOException closed) {
                    // The test is over.
                }
            }).start();
            PlaylistManagerTest.proxyTo(hangUp);

            // The next start reads the saved playlist, episodes and all.
            ActivityController<? extends Activity> controller = start(screen);
            assertEquals(expanded, rows(controller.get()));
            // Reading the saved file sends no expansion broadcast.
            assertEquals(2, expansions.size());
            close(controller);

            // Without a saved playlist the feed stays one entry beside the screen's other tracks.
            assertTrue(saved.delete());
            controller = start(screen);
            assertEquals(unexpanded, rows(controller.get()));
            // The screen asks for an expansion again, and the count rises even though the feed
            // cannot be fetched.
            assertEquals(3, expansions.size());
            close(controller);
        } finally {
            // Puts back the selector saved before proxyTo, whether or not the assertions passed.
            ProxySelector.setDefault(system);
        }
    }

    private ActivityController<? extends Activity> start(Class<? extends Activity> screen)
            throws InterruptedException {
        // setup takes the screen through create, start and resume, so its start-time requests are
        // made here.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        device.settle();
        return controller;
    }

    private void close(ActivityController<? extends Activity> controller) throws InterruptedException {
        controller.pause().stop().destroy();
        device.settle();
    }

    private static List<String> rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // The adapter is checked on every pass, so a screen without one gives an empty list
        // instead of throwing.
        for (int i = 0; null != list.getAdapter() && i < list.getAdapter().getItemCount(); i++) {
            titles.add(((AudioItem) ((TrackAdapter) list.getAdapter()).getItem(i)).title);
        }
        return titles;
    }
}
