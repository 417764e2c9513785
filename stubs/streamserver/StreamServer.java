/*
 * Serves a fixed one-second tone file, an endless tone stream that counts its open connections as
 * listeners, and a status page built from those counts. Everything runs on the loopback address
 * through one pool of daemon threads. stop() sets the flag that ends each stream loop, then closes
 * the server and interrupts the pool.
 */
package streamserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN for the tracks' stream server, which can't be had here. On 127.0.0.1 it serves
 * /files/remote_tone.wav (the remote track: one second of a 440 Hz tone), /stream (the live
 * stream: the tone as an endless WAV; each open connection is a listener) and /7.html (the
 * SHOUTcast status line CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
 * BITRATE,SONGTITLE from the figures it keeps).
 * <p>
 * Start: {@code java -cp target/classes streamserver.StreamServer [port]} (default 8765, as in
 * res/values/settings.xml); stop with Ctrl-C. Settings (system properties): streamserver.port,
 * streamserver.title, streamserver.bitrate, streamserver.maxListeners.
 */
public final class StreamServer
{
    private static final int SAMPLE_RATE = 8000;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stream-server");
        t.setDaemon(true);
        return t;
    });
    private final String title = System.getProperty("streamserver.title", "Sine tone, 440 Hz");
    private final int bitrate = Integer.getInteger("streamserver.bitrate", 64);
    private final int maxListeners = Integer.getInteger("streamserver.maxListeners", 32);
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final Set<String> uniqueAddresses = ConcurrentHashMap.newKeySet();
    private volatile boolean stopped;

    /** Binds 127.0.0.1 on the port, 0 for any free one, and starts serving. */
    public StreamServer(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/files/remote_tone.wav", this::file);
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
        server.setExecutor(executor);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop()
    {
        stopped = true;
        server.stop(0);
        executor.shutdownNow();
    }

    private void file(HttpExchange exchange) throws IOException
    {
        byte[] wav = wav(SAMPLE_RATE);
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, wav.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(wav);
        }
    }

    private void stream(HttpExchange exchange) throws IOException
    {
        uniqueAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        peak.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            byte[] second = wav(SAMPLE_RATE);
            // A header without size, then a tenth of the tone every tenth of a second
            out.write(wav(0));
            for (int i = 0; !stopped; i = (i + 1) % 10) {
                out.write(second, 44 + i * SAMPLE_RATE / 10, SAMPLE_RATE / 10);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the listener has gone, or the server stops
        } finally {
            listeners.decrementAndGet();
            exchange.close();
        }
    }

    private void status(HttpExchange exchange) throws IOException
    {
        // STREAMSTATUS is always 1 here, whatever the listener count; a SHOUTcast server reports 0
        // when no source is connected.
        String line = listeners.get() + ",1," + peak.get() + "," + maxListeners + "," + uniqueAddresses.size()
                + "," + bitrate + "," + title;
        byte[] page = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }

    /** A WAV of 8-bit mono samples of a 440 Hz tone; 0 samples gives a header of unknown size. */
    private static byte[] wav(int samples)
    {
        byte[] b = new byte[44 + samples];
        String[] tags = {"RIFF", "WAVE", "fmt ", "data"};
        int[] at = {0, 8, 12, 36};
        for (int i = 0; i < 4; i++) {
            System.arraycopy(tags[i].getBytes(StandardCharsets.US_ASCII), 0, b, at[i], 4);
        }
        int[][] fields = {{4, samples == 0 ? -1 : samples + 36, 4}, {16, 16, 4}, {20, 1, 2}, {22, 1, 2}, {24, SAMPLE_RATE, 4},
                {28, SAMPLE_RATE, 4}, {32, 1, 2}, {34, 8, 2}, {40, samples == 0 ? -1 : samples, 4}};
        for (int[] f : fields) {
            for (int k = 0; k < f[2]; k++) {
                b[f[0] + k] = (byte) (f[1] >> (8 * k));
            }
        }
        for (int i = 0; i < samples; i++) {
            b[44 + i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE));
        }
        return b;
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("streamserver.port", 8765);
        StreamServer server = new StreamServer(port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Stream server on http://127.0.0.1:" + server.port() + "/ (Ctrl-C stops it)");
    }
}
