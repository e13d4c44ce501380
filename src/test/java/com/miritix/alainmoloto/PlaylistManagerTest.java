/*
 * Drives the two playlist managers as services: each test starts them with intents, records the
 * local broadcasts they send, and checks the order of those actions and the playlist left as
 * current. One test expands a playlist whose feed is served on port 8000, saves it, loads it back,
 * then loads a stale file and an empty name. The other holds an expansion at a proxy that never
 * answers, so it can be cancelled while under way.
 */
package com.miritix.alainmoloto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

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
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The playlist managers driven by the intents the screens send, observed through the broadcasts
 * the screens listen for.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * One day in milliseconds, used as the max age for loads and, doubled, to back-date the saved
     * file.
     */
    private static final long DAY = 86400000L;
    /**
     * The prefixes the managers put before "broadcast." and "action.", B taken from
     * Audio539377_PlaylistManager and A from Audio539335_PlaylistManager.
     */
    private static final String B = Audio539377_PlaylistManager.getPrefix();
    private static final String A = Audio539335_PlaylistManager.getPrefsKeyPrefix();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void expandedFeedIsSavedAndLoadReadsItBackUnlessStale() throws Exception {
        Device device = new Device();
        // Registered before the service starts so no broadcast is missed; NOT_LOADED and ERROR are
        // in the filter so an unexpected outcome shows up in the list.
        List<Intent> got = listen(B + "broadcast.", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
                "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR");
        String file = "Audio539377_playlist.json";
        // The server is stopped in finally even if expansion throws, which frees port 8000; a null
        // server is left alone.
        MediaServer server = Device.serveOn8000();
        try {
            // As Audio539377.expandPlaylist asks for it.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
            builder.name = "Audio539377/playlist_1";
            builder.playlistId = Audio539377.class.getName();
            // The manager expands the playlist set here as current, and the checks below read the
            // result back from the same place.
            Audio539377_PlaylistManager.setCurrentPlaylist(builder.build());
            app.startService(new Intent(Audio539377_PlaylistManager.ACTION_EXPAND, null, app,
                    Audio539377_PlaylistManager.class)
                    .putExtra(Audio539377_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio539377_track_files)
                    .putExtra(Audio539377_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio539377_track_titles)
                    .putExtra(Audio539377_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                            R.array.Audio539377_track_descriptions)
                    .putExtra(Audio539377_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio539377_track_types)
                    .putExtra(Audio539377_PlaylistManager.EXTRA_FILENAME, file)
                    .putExtra(Audio539377_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
            // Settled while the server is still up, so the feed can be fetched.
            device.settle();
        } finally {
            if (null != server) {
                server.stop();
            }
        }
        // Exactly two broadcasts, expanded then saved, since EXTRA_SAVE_AFTER_EXPANDING was true.
        assertEquals(Arrays.asList(B + "broadcast.PLAYLIST_EXPANDED", B + "broadcast.PLAYLIST_SAVED"),
                actions(got));
        Playlist expanded = Audio539377_PlaylistManager.getCurrentPlaylist();
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < expanded.size(); i++) {
            uris.add(expanded.uriAt(i));
        }
        // The feed's entry gives way to its episodes; the channel fills the playlist's fields.
        assertEquals(Arrays.asList("tone_c.wav", Device.SERVER + "tone_a.wav",
                Device.SERVER + "tone_b.wav", Device.SERVER + "tone_c.wav"), uris);
        AudioItem episode = expanded.getItem(3);
        assertEquals("Episode 2: Tone C", episode.title);
        assertEquals("A sine tone at 880 Hz.", episode.description);
        assertTrue(episode.isCacheable());
        // The id and name set on the builder survive expansion, while the channel fills title,
        // description, language, category and image.
        assertEquals(Audio539377.class.getName(), expanded.id);
        assertEquals("Audio539377/playlist_1", expanded.name);
        assertEquals("Tone Podcast", expanded.title);
        assertEquals("Two short sine tones, one episode each.", expanded.description);
        assertEquals("en", expanded.language);
        assertEquals("Music", expanded.category);
        assertEquals(Device.SERVER + "cover.png", expanded.imageUrl);

        // LOAD as the screen sends it, with a day's max age: the saved playlist comes back.
        got.clear();
        // The file was written moments ago, so a day's max age finds it fresh.
        load(file, DAY);
        device.settle();
        assertEquals(Collections.singletonList(B + "broadcast.PLAYLIST_LOADED"), actions(got));
        assertEquals(expanded.id, got.get(0).getStringExtra(Audio539377_PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist loaded = Audio539377_PlaylistManager.getCurrentPlaylist();
        // A new object with the same tracks, so it came from the file and not from the playlist
        // left by expansion.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.hasSameTracks(expanded));
        assertEquals("Episode 2: Tone C", loaded.getItem(3).title);

        // A file older than the max age is stale, and an empty filename is an error.
        got.clear();
        // Back-dated two days, twice the max age; the assert reports it if the file system refused
        // the date.
        assertTrue(new File(app.getFilesDir(), file).setLastModified(System.currentTimeMillis() - 2 * DAY));
        load(file, DAY);
        load("", DAY);
        device.settle();
        // Both loads are sent before settling, and their broadcasts must come in the order sent.
        assertEquals(Arrays.asList(B + "broadcast.PLAYLIST_NOT_LOADED", B + "broadcast.ERROR"), actions(got));
        assertEquals("STALE", got.get(0).getStringExtra(Audio539377_PlaylistManager.EXTRA_STATUS));
        assertEquals("ERROR_LOADING", got.get(1).getStringExtra(Audio539377_PlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void cancelDuringExpansionReportsCancelledExpanding() throws Exception {
        Device device = new Device();
        // Audio539335's manager sends its broadcasts under prefix A.
        List<Intent> got = listen(A + "broadcast.", "PLAYLIST_EXPANDED", "ERROR");
        ActivityController<Audio539335> screen = null;
        // Kept so finally can put the default selector back, whatever happens.
        ProxySelector system = ProxySelector.getDefault();
        // A proxy that takes the feed's request and never answers holds the expansion there.
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            proxyTo(proxy);
            // The screen's start finds no saved playlist and asks its manager to expand.
            screen = Robolectric.buildActivity(Audio539335.class).setup();
            // accept waits 50 ms at a time so the device can advance between tries; 200 tries stop
            // after about 10 seconds.
            proxy.setSoTimeout(50);
            Socket request = null;
            for (int i = 0; null == request && i < 200; i++) {
                device.advance(0);
                try {
                    request = proxy.accept();
                } catch (SocketTimeoutException notYet) {
                    // The expansion has not reached the feed yet.
                }
            }
            assertNotNull(request);
            // CANCEL is sent while the feed request is held open and unanswered, so the manager is
            // mid-expansion.
            app.startService(new Intent(A + "action.CANCEL", null, app, Audio539335_PlaylistManager.class));
            device.advance(0);
            // Closing the held request after the cancel lets the manager's read end.
            request.close();
        } finally {
            ProxySelector.setDefault(system);
        }
        device.settle();
        // Copied before the screen is closed, so broadcasts sent while it shuts down can't join
        // the checked list.
        List<Intent> cancelled = new ArrayList<>(got);
        // Closed, so its receiver hears no later test's broadcasts.
        screen.pause().stop().destroy();
        device.settle();
        assertEquals(Collections.singletonList(A + "broadcast.ERROR"), actions(cancelled));
        // The status is read under a literal extra key rather than a manager constant.
        assertEquals("CANCELLED_EXPANDING",
                cancelled.get(0).getStringExtra("com.example.artistapp.PlaylistManager.extra.STATUS"));
    }

    private void load(String file, long maxAge) {
        app.startService(new Intent(Audio539377_PlaylistManager.ACTION_LOAD, null, app,
                Audio539377_PlaylistManager.class)
                .putExtra(Audio539377_PlaylistManager.EXTRA_FILENAME, file)
                .putExtra(Audio539377_PlaylistManager.EXTRA_MAX_AGE, maxAge));
    }

    private static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * Records the manager broadcasts a screen listens for.
     */
    static List<Intent> listen(String prefix, String... actions) {
        final List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(prefix + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        got.add(intent);
                    }
                }, filter);
        return got;
    }


    /**
     * Sends the app's HTTP requests to the proxy's port on localhost, whatever runs on port 8000.
     */
    static void proxyTo(ServerSocket proxy) {
        // Every URI, whatever its host or port, goes through one HTTP proxy at the given local
        // port; connectFailed does nothing.
        final List<Proxy> proxies = Collections.singletonList(new Proxy(Proxy.Type.HTTP,
                new InetSocketAddress(InetAddress.getLoopbackAddress(), proxy.getLocalPort())));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return proxies;
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }
}
