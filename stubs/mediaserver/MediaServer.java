package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the podcast host and the Shoutcast radio server that the sample playlists point at
 * (http://localhost:8000/), which cannot be had here. Serves, on localhost only:
 *  /<name>   a file of the media folder (podcast.xml with http://localhost:8000 replaced by this
 *            server's own address, so it also works on another port)
 *  /stream   a live stream: tone_a.wav's header, then its samples over and over, in real time
 *  /7.html   the Shoutcast status line, figured from this server's own /stream listeners
 * Run: java stubs/mediaserver/MediaServer.java [port]   (from /work/main; port 8000 by default)
 * Or from Java: MediaServer.start(port, mediaDir) (port 0 = a free port), getPort(), stop().
 */
public class MediaServer {
    private static final String STREAM_FILE = "tone_a.wav";
    private static final String STREAM_TITLE = "Tone A (440 Hz)";
    private static final int MAX_LISTENERS = 32;
    private static final int WAV_HEADER = 44;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File mediaDir;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> listenerAddresses = Collections.synchronizedSet(new HashSet<String>());

    private MediaServer(int port, File mediaDir) throws IOException {
        this.mediaDir = mediaDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        // Each /stream listener holds its thread until it disconnects.
        server.setExecutor(executor);
        server.start();
    }

    public static MediaServer start(int port, File mediaDir) throws IOException {
        return new MediaServer(port, mediaDir);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        MediaServer mediaServer = start(port, new File("stubs/media"));
        System.out.println("Serving stubs/media on http://localhost:" + mediaServer.getPort() + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        try {
            if ("stream".equals(name)) {
                stream(exchange);
            } else if ("7.html".equals(name)) {
                // The fields follow the Shoutcast status line: current listeners, stream status,
                // peak, maximum, unique listeners, bitrate and song. The status is always 1 here,
                // while a Shoutcast server reports 0 when no source is connected.
                String status = listeners.get() + ",1," + peakListeners.get() + "," + MAX_LISTENERS
                        + "," + listenerAddresses.size() + "," + bitrate() + "," + STREAM_TITLE;
                send(exchange, "text/html",
                        ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                File file = new File(mediaDir, name);
                if (name.isEmpty() || name.contains("/") || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                } else if (name.endsWith(".xml")) {
                    String feed = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                            .replace("http://localhost:8000", "http://localhost:" + getPort());
                    send(exchange, "application/rss+xml", feed.getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, name.endsWith(".wav") ? "audio/wav"
                            : name.endsWith(".png") ? "image/png" : "text/html",
                            Files.readAllBytes(file.toPath()));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    // Sends until the listener disconnects (the write fails) or the server stops.
    private void stream(HttpExchange exchange) throws IOException {
        byte[] wav = Files.readAllBytes(new File(mediaDir, STREAM_FILE).toPath());
        byte[] samples = Arrays.copyOfRange(wav, WAV_HEADER, wav.length);
        int bytesPerSecond = byteRate(wav);
        listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        int current = listeners.incrementAndGet();
        peakListeners.accumulateAndGet(current, Math::max);
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // The header's RIFF and data sizes become "unknown" (all ones): the stream has no end.
            byte[] header = Arrays.copyOf(wav, WAV_HEADER);
            Arrays.fill(header, 4, 8, (byte) 0xff);
            Arrays.fill(header, 40, 44, (byte) 0xff);
            out.write(header);
            int chunk = bytesPerSecond / 10;
            for (int offset = 0, length; ; offset = (offset + length) % samples.length) {
                length = Math.min(chunk, samples.length - offset);
                out.write(samples, offset, length);
                out.flush();
                Thread.sleep(1000L * length / bytesPerSecond);
            }
        } catch (InterruptedException x) {
            // stop() ends the stream.
        } finally {
            listeners.decrementAndGet();
        }
    }

    // Bytes per second, from the WAV header (offset 28, little-endian).
    private static int byteRate(byte[] wav) {
        return (wav[28] & 0xff) | (wav[29] & 0xff) << 8 | (wav[30] & 0xff) << 16 | (wav[31] & 0xff) << 24;
    }

    private int bitrate() throws IOException {
        return byteRate(Files.readAllBytes(new File(mediaDir, STREAM_FILE).toPath())) * 8 / 1000;
    }
}
