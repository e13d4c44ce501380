/*
 * A test helper that supplies the media durations and service handling that Robolectric lacks. The
 * constructor resets the LocalBroadcastManager singleton, registers WAV durations with
 * ShadowMediaPlayer for the bundled assets, the served files and the stream URL, and binds
 * AudioService. Services are created on first use and cached by class name. settle and advance
 * pull started-service intents from the shadow application and hand each one to onStartCommand
 * with a rising startId.
 */
package com.miritix.alainmoloto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import mediaserver.MediaServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's part under Robolectric, which neither decodes media nor runs services: it gives
 * the media player each file's real duration, and runs the services the app starts and binds, one
 * instance per class as Android does.
 */
final class Device {

    /**
     * Media info is registered under this base, so playlists that point at port 8000 find their
     * durations.
     */
    static final String SERVER = "http://localhost:8000/";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    /** Every intent delivered to a started service, in order (those PendingIntents send too). */
    final List<Intent> delivered = new ArrayList<>();
    /**
     * The id counts up across all services, so each onStartCommand call gets a new id, starting at
     * 1.
     */
    private int startId;

    Device() throws IOException, ReflectiveOperationException {
        // Each test is a new process: the support library keeps one LocalBroadcastManager per
        // process, so the last test's receivers are dropped with it.
        Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcastManager.setAccessible(true);
        // The static field is set to null, so the next getInstance builds a new manager.
        broadcastManager.set(null, null);
        // A file descriptor is named after the duration of the WAV it points at, so every open of
        // a bundled tone finds its media info.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                // A positional channel read at offset leaves the descriptor's own position alone.
                // The returned name matches the keys registered below for the assets.
                return "wav:" + wavDuration(new FileInputStream(fd).getChannel(), offset);
            } catch (IOException e) {
                return "unreadable:" + e;
            }
        });
        for (String name : app.getAssets().list("audio")) {
            try (InputStream in = app.getAssets().open("audio/" + name)) {
                int duration = wavDuration(in);
                // The entry is keyed by duration, so assets of equal length share one entry.
                // MediaInfo's second argument is a zero preparation delay.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("wav:" + duration),
                        new ShadowMediaPlayer.MediaInfo(duration, 0));
            }
        }
        // Only the served WAVs get durations, registered under their URL on port 8000.
        File[] served = new File("stubs/media").listFiles((dir, name) -> name.endsWith(".wav"));
        for (File file : served) {
            try (InputStream in = new FileInputStream(file)) {
                addMedia(SERVER + file.getName(), wavDuration(in));
            }
        }
        // The live stream plays for an hour.
        addMedia(SERVER + "stream", 3600000);
        bind(AudioService.class);
    }

    /**
     * The stand-in media server on localhost:8000, where the shipped playlists point. Another
     * process may hold the port for a moment; after ten seconds its server is used (null).
     */
    static MediaServer serveOn8000() throws InterruptedException, IOException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                // BindException means the port is in use, so the start is retried every 200 ms
                // until ten seconds have passed.
                return MediaServer.start(8000, new File("stubs/media"));
            } catch (BindException busy) {
                if (System.currentTimeMillis() > end) {
                    return null;
                }
                Thread.sleep(200);
            }
        }
    }

    static void addMedia(String url, int duration) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                new ShadowMediaPlayer.MediaInfo(duration, 10));
    }

    /**
     * Makes bindService hand out the service's own binder.
     */
    void bind(Class<? extends Service> serviceClass) {
        Service service = service(serviceClass.getName());
        // Later bindService calls for this component get the binder that this single onBind call
        // returns.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
                service.onBind(new Intent(app, serviceClass)));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(String className) {
        // There is one instance per class name, and later lookups return the same object, so tests
        // and delivered intents share its state.
        Service service = services.get(className);
        if (null == service) {
            try {
                // create runs onCreate. The cast is unchecked because the class comes from a name.
                service = Robolectric.buildService(
                        (Class<? extends Service>) Class.forName(className)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return (T) service;
    }

    /**
     * Delivers the started services' intents and runs the main thread until the app has been
     * quiet for a second (or ten seconds have passed).
     */
    void settle() throws InterruptedException {
        long start = System.currentTimeMillis();
        long quietSince = start;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The loop ends after a full second with no delivered intent and no main-thread work, or
        // after ten seconds in all. Each 20 ms sleep gives background threads time to post their
        // results.
        while (System.currentTimeMillis() - quietSince < 1000
                && System.currentTimeMillis() - start < 10000) {
            boolean busy = deliverStartedServices();
            if (!main.isIdle()) {
                main.idle();
                busy = true;
            }
            if (busy) {
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
    }

    /**
     * Runs the main thread's clock forward, delivering started services on the way.
     */
    void advance(long millis) throws InterruptedException {
        // Time moves in 100 ms slices, and services started by timed work are delivered between
        // slices. For example, 250 ms runs the slices at 0, 100 and 200, then a final settle.
        for (long done = 0; done < millis; done += 100) {
            settleNow();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        settleNow();
    }

    private void settleNow() {
        deliverStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Returns whether there was any.
    private boolean deliverStartedServices() {
        boolean any = false;
        Intent intent;
        // Delivering an intent may start more services, so the loop keeps pulling until the queue
        // is empty.
        while (null != (intent = shadowOf(app).getNextStartedService())) {
            delivered.add(intent);
            service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            any = true;
        }
        return any;
    }

    static int wavDuration(InputStream in) throws IOException {
        byte[] header = new byte[44];
        int read = 0;
        // read may return fewer bytes than asked for, so the loop runs until it has 44 bytes or
        // the stream ends. A short file leaves the rest as zeros.
        while (read < header.length) {
            int n = in.read(header, read, header.length - read);
            if (n < 0) {
                break;
            }
            read += n;
        }
        return wavDuration(ByteBuffer.wrap(header));
    }

    private static int wavDuration(FileChannel channel, long offset) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(44);
        channel.read(header, offset);
        // flip makes the bytes just read readable from index 0.
        header.flip();
        return wavDuration(header);
    }

    // A canonical 44-byte WAV header: byte rate at 28, data size at 40.
    private static int wavDuration(ByteBuffer header) {
        header.order(ByteOrder.LITTLE_ENDIAN);
        long byteRate = header.getInt(28);
        long dataSize = header.getInt(40);
        // Example: 88200 data bytes at a byte rate of 44100 per second give 2000 ms. Doing the
        // math in long keeps dataSize * 1000 from overflowing an int.
        return (int) (dataSize * 1000 / byteRate);
    }
}
