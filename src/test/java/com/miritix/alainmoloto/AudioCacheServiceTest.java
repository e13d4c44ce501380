/*
 * These tests drive AudioCacheService through startService intents that a Device delivers. They
 * then check the files under the cache directory, the CacheItem each uri maps to, and the local
 * broadcasts the service sends. Each test gets a new media server on a port the system picks, a
 * fresh Device and that Device's single service instance. setUp registers for four broadcast
 * actions and tearDown undoes that. The cases cover download with and without autoplay, delete,
 * saving and reloading the cache file, merging another cache file, error responses, cancelling an
 * endless download and an offline device.
 */
package com.miritix.alainmoloto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.miritix.alainmoloto.CacheItem.CacheState;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * AudioCacheService as Android runs it: the intents the screens send (Audio539377's long-press
 * menu, groups 11, 12 and 19) and its own SAVE_CACHE / LOAD_CACHE, its helper services run by the
 * Device, and a stand-in media server on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Action, extra and broadcast names are these prefixes followed by a suffix.
     */
    private static final String ACTION = "com.miritix.alainmoloto.AudioCache.action.";
    private static final String EXTRA = "com.miritix.alainmoloto.extra.";
    private static final String BROADCAST = "com.miritix.alainmoloto.AudioCache.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the part after the prefix is kept, so assertions compare short names such as
            // DOWNLOADED.
            broadcasts.add(intent.getAction().substring(BROADCAST.length()));
        }
    };
    private MediaServer server;
    private Device device;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // The cache's folder is on external storage, which Robolectric reports removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which url reads back through getPort.
        server = MediaServer.start(0, new File("stubs/media"));
        device = new Device();
        // Tests call methods on the same instance that the Device delivers intents to, so state
        // set directly is visible when intents are handled.
        cache = device.service(AudioCacheService.class.getName());
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: the service's receivers and ours leave with it.
        cache.onDestroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop();
    }

    private String url(String name) {
        return "http://localhost:" + server.getPort() + "/" + name;
    }

    private Intent intent(String action) {
        // An explicit intent naming the service class, so the Device can find its target by
        // component.
        return new Intent(ACTION + action, null, app, AudioCacheService.class);
    }

    // As Audio539377 sends it for "download" (group 12).
    private void download(String uri) throws InterruptedException {
        app.startService(intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", false));
        device.settle();
    }

    @Test
    public void downloadAndPlayLeavesTheFileInTheCache() throws Exception {
        String uri = url("tone_a.wav");
        // As Audio539377 sends "download and play" (group 11): the play intent rides along.
        Intent play = new Intent("com.miritix.alainmoloto.audio.action.PLAY", null, app,
                AudioService.class).putExtra(EXTRA + "TRACK_INDEX", 0);
        app.startService(intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, 0)));
        device.settle();

        File file = new File(cache.getFilePath(uri));
        // The cached file sits directly in the cache directory.
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(Files.readAllBytes(new File("stubs/media/tone_a.wav").toPath()),
                Files.readAllBytes(file.toPath()));
        // The .tmp sibling is written while a download runs, and it must be gone once the download
        // is complete.
        assertFalse(new File(file.getPath() + ".tmp").exists());
        CacheItem item = cache.getCacheItem(uri);
        assertTrue(item.saved);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(broadcasts.contains("DOWNLOADED"));
        // filterEquals compares action, component and similar fields but ignores extras. This
        // counts deliveries of the play intent, and exactly one is expected.
        int plays = 0;
        for (Intent delivered : device.delivered) {
            if (play.filterEquals(delivered)) {
                plays++;
            }
        }
        assertEquals(1, plays);
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
        String uri = url("tone_b.wav");
        File file = new File(cache.getFilePath(uri));
        file.getParentFile().mkdirs();
        // The file is written by hand and the item is marked, as if an earlier download had
        // finished.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        cache.setItemSaved(uri, true);
        cache.setItemStatus(uri, CacheState.DOWNLOADED);

        // As Audio539377 sends it (group 19).
        app.startService(intent("DELETE").putExtra(EXTRA + "FROM_URI", uri));
        device.settle();

        assertFalse(file.exists());
        assertFalse(cache.getCacheItem(uri).saved);
        // After a delete the item goes back to READY, not NONE.
        assertEquals(CacheState.READY, cache.getCacheItem(uri).state);
        assertTrue(broadcasts.contains("DELETED"));
    }

    @Test
    public void aFreshServiceLoadsTheSavedCache() throws Exception {
        String name = "saved_cache.dat";
        String uri = url("tone_a.wav");
        // Selecting the cache by file name makes it the current one, so the item changes below go
        // into the map that SAVE_CACHE writes under that name.
        cache.selectCurrentCache(name);
        cache.setItemSaved(uri, true);
        cache.setItemStatus(uri, CacheState.DOWNLOADED);
        app.startService(intent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", name));
        device.settle();
        // getFileStreamPath points into the app's private files directory, where the cache file is
        // expected.
        assertTrue(app.getFileStreamPath(name).exists());
        assertTrue(broadcasts.contains("SAVED"));

        // A new process knows no cache map: only the file holds the items.
        AudioCacheService.registerCache(name, null);
        // buildService makes a second instance outside the Device, so its onStartCommand is called
        // directly here.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.onStartCommand(intent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", name), 0, 1);
        device.settle();
        // The cache is selected after LOAD_CACHE has been handled, so the lookups below read the
        // loaded map.
        fresh.selectCurrentCache(name);

        assertTrue(fresh.getCacheItem(uri).saved);
        assertEquals(CacheState.DOWNLOADED, fresh.getCacheItem(uri).state);
        fresh.onDestroy();
    }

    @Test
    public void mergeAndDeleteCacheTakesInAnotherFilesItems() throws Exception {
        String mine = url("tone_a.wav");
        String theirs = url("tone_c.wav");
        cache.selectCurrentCache("merged_cache.dat");
        cache.setItemSaved(mine, true);
        // The map is built with the service's default size and written under the name that the
        // merge reads.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        other.setSaved(theirs, true);
        other.setStatus(theirs, CacheState.DOWNLOADED);
        other.writeFile(app, "Audio539377_cache.dat");

        // The merge is called directly rather than sent as an intent, and settle lets any work it
        // posts finish.
        cache.mergeAndDeleteCache("Audio539377_cache.dat");
        device.settle();

        assertTrue(cache.getCacheItem(mine).saved);
        assertTrue(cache.getCacheItem(theirs).saved);
        assertEquals(CacheState.DOWNLOADED, cache.getCacheItem(theirs).state);
        assertFalse(app.getFileStreamPath("Audio539377_cache.dat").exists());
        assertNull(AudioCacheService.findCache("Audio539377_cache.dat"));
    }

    @Test
    public void aWebPageOrAMissingFileIsAnError() throws Exception {
        // The media server answers /7.html as text/html, and a missing file with 404.
        for (String name : new String[] {"7.html", "missing.wav"}) {
            String uri = url(name);
            // broadcasts is cleared for each name, so each ERROR check only sees this download's
            // broadcasts.
            broadcasts.clear();
            download(uri);

            // The name is the assertion message, so a failure shows which of the two responses
            // broke.
            assertEquals(name, CacheState.ERROR, cache.getCacheItem(uri).state);
            assertFalse(name, cache.getCacheItem(uri).saved);
            assertFalse(name, new File(cache.getFilePath(uri)).exists());
            assertFalse(name, new File(cache.getFilePath(uri) + ".tmp").exists());
            assertTrue(name, broadcasts.contains("ERROR"));
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // The live stream never ends, so the download runs until it is cancelled.
        String uri = url("stream");
        // download returns once settle ends. The stream is still being written to the .tmp file at
        // that point.
        download(uri);
        File temp = new File(cache.getFilePath(uri) + ".tmp");
        assertEquals(CacheState.DOWNLOADING, cache.getCacheItem(uri).state);
        assertTrue(temp.length() > 0);

        cache.cancelDownload(uri);
        device.settle();

        assertEquals(CacheState.CANCELLED, cache.getCacheItem(uri).state);
        assertFalse(temp.exists());
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void offlineStartDownloadReturnsFalse() throws Exception {
        String uri = url("tone_a.wav");
        // An offline device (flight mode) shows its loopback interface and nothing else.
        Enumeration<NetworkInterface> loopbackOnly = Collections.enumeration(Collections.singleton(
                NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress())));
        try (MockedStatic<NetworkInterface> network = Mockito.mockStatic(NetworkInterface.class,
                Mockito.CALLS_REAL_METHODS)) {
            network.when(NetworkInterface::getNetworkInterfaces).thenReturn(loopbackOnly);

            // The mock only lives inside this block, so startDownload must finish its network
            // check before it returns false.
            assertFalse(cache.startDownload(uri, false, false, null));
        }
        device.settle();

        // NONE shows that the item was never moved into a download state.
        assertEquals(CacheState.NONE, cache.getCacheItem(uri).state);
        assertFalse(new File(cache.getFilePath(uri)).exists());
        // No download runs, so no download notification stays behind.
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }
}
