package com.lantaro.ib.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN for the remote radio station and file server the playlists name (the real ones cannot
 * be reached from here). Test code only: it lives in a test source root and never ships with the
 * app. It serves, on 127.0.0.1 (port 8089 unless the system property
 * {@value #PORT_PROPERTY} says otherwise):
 * <ul>
 * <li>{@code /media/<name>}: the WAV files of the media folder ({@value #MEDIA_PROPERTY},
 * default {@code stubs/station/media});</li>
 * <li>{@code /stream}: an endless live stream that loops the first media file at its real byte
 * rate;</li>
 * <li>{@code /7.html}: the SHOUTcast status line of the stream, computed from the open stream
 * connections: {@code current,status,peak,max,unique,bitrate,title};</li>
 * <li>{@code /playlist.m3u}: an M3U list of the media files with {@code #EXTINF} titles.</li>
 * </ul>
 * Start it with {@code Station station = Station.start();} and end it with {@code station.stop()};
 * {@code main} runs it until the process is killed.
 */
public final class Station {

    public static final String PORT_PROPERTY = "com.lantaro.ib.station.port";

    public static final String MEDIA_PROPERTY = "com.lantaro.ib.station.media";

    public static final int DEFAULT_PORT = 8089;

    /** Most listeners the stream takes at once; more get 503. */
    static final int MAX_LISTENERS = 32;

    private static final int PACE_MS = 100;

    private final HttpServer server;

    private final ExecutorService executor;

    private final File mediaDir;

    private volatile boolean running = true;

    /** Remote address of each open stream connection, one entry per connection. */
    private final List<InetAddress> listeners = new CopyOnWriteArrayList<>();

    private final AtomicInteger peakListeners = new AtomicInteger();

    private Station(int port, File mediaDir) throws IOException {
        this.mediaDir = mediaDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "station");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/media/", safely(this::serveMedia));
        server.createContext("/stream", safely(this::serveStream));
        server.createContext("/7.html", safely(this::serveStatus));
        server.createContext("/playlist.m3u", safely(this::servePlaylist));
        server.start();
    }

    /** Starts the station on the port and media folder of the system properties (or defaults). */
    public static Station start() throws IOException {
        return start(Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT),
                new File(System.getProperty(MEDIA_PROPERTY, "stubs/station/media")));
    }

    /** Starts the station on a port (0 = any free port) serving mediaDir. */
    public static Station start(int port, File mediaDir) throws IOException {
        return new Station(port, mediaDir);
    }

    public static void main(String[] args) throws Exception {
        Station station = start();
        System.out.println("Station on http://127.0.0.1:" + station.getPort() + "/ serving " + station.mediaDir);
        Thread.currentThread().join();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** Closes the server and every open stream. */
    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    private interface Handler {
        void handle(HttpExchange exchange) throws IOException;
    }

    /** Closes the exchange whatever happens; a client that hangs up is not an error. */
    private static HttpHandler safely(Handler handler) {
        return exchange -> {
            try {
                handler.handle(exchange);
            } catch (IOException e) {
                // The client went away.
            } finally {
                exchange.close();
            }
        };
    }

    private void serveMedia(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/media/".length());
        File file = mediaFile(name);
        if (file == null) {
            sendText(exchange, 404, "text/plain", "No such file: " + name + "\n");
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        Wav source = streamSource();
        if (source == null) {
            sendText(exchange, 503, "text/plain", "The stream is offline.\n");
            return;
        }
        InetAddress client = exchange.getRemoteAddress().getAddress();
        synchronized (listeners) {
            if (listeners.size() >= MAX_LISTENERS) {
                sendText(exchange, 503, "text/plain", "The stream is full.\n");
                return;
            }
            listeners.add(client);
            peakListeners.accumulateAndGet(listeners.size(), Math::max);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(source.endlessHeader());
            int chunk = Math.max(1, source.byteRate() * PACE_MS / 1000);
            int offset = 0;
            while (running) {
                int n = Math.min(chunk, source.dataLength - offset);
                out.write(source.bytes, source.dataOffset + offset, n);
                out.flush();
                offset = (offset + n) % source.dataLength;
                Thread.sleep(PACE_MS * n / chunk);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            listeners.remove(client);
        }
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        Wav source = streamSource();
        int current;
        int unique;
        synchronized (listeners) {
            current = listeners.size();
            unique = new HashSet<>(listeners).size();
        }
        String line = current + "," + (source != null ? 1 : 0) + "," + peakListeners.get() + "," + MAX_LISTENERS
                + "," + unique + "," + (source != null ? source.byteRate() * 8 / 1000 : 0)
                + "," + escape(source != null ? source.title : "");
        sendText(exchange, 200, "text/html",
                "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + line + "</body></html>");
    }

    private void servePlaylist(HttpExchange exchange) throws IOException {
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (String name : mediaNames()) {
            Wav wav = Wav.read(new File(mediaDir, name));
            if (wav == null) {
                continue;
            }
            int seconds = (wav.dataLength + wav.byteRate() - 1) / wav.byteRate();
            m3u.append("#EXTINF:").append(seconds).append(',').append(wav.title).append('\n')
                    .append(baseUrl()).append("/media/").append(name).append('\n');
        }
        sendText(exchange, 200, "audio/x-mpegurl", m3u.toString());
    }

    private static void sendText(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    /** The media files in name order. */
    private List<String> mediaNames() {
        String[] names = mediaDir.list((dir, name) -> name.toLowerCase().endsWith(".wav"));
        List<String> list = new ArrayList<>(names != null ? Arrays.asList(names) : new ArrayList<String>());
        list.sort(null);
        return list;
    }

    /** The media file of that bare name, or null (no paths, no hidden files). */
    private File mediaFile(String name) {
        if (!name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*")) {
            return null;
        }
        File file = new File(mediaDir, name);
        return file.isFile() ? file : null;
    }

    /** The stream loops the first media file; null (offline) when there is none. */
    private Wav streamSource() throws IOException {
        List<String> names = mediaNames();
        return names.isEmpty() ? null : Wav.read(new File(mediaDir, names.get(0)));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A PCM WAV file: its format and where its samples are. */
    private static final class Wav {
        byte[] bytes;
        int channels;
        int sampleRate;
        int bitsPerSample;
        int dataOffset;
        int dataLength;
        /** The file name without its extension. */
        String title;

        int byteRate() {
            return sampleRate * channels * bitsPerSample / 8;
        }

        /** Null when the file is not a PCM WAV with data. */
        static Wav read(File file) throws IOException {
            Wav wav = new Wav();
            wav.bytes = Files.readAllBytes(file.toPath());
            byte[] b = wav.bytes;
            if (b.length < 12 || !"RIFF".equals(new String(b, 0, 4, StandardCharsets.US_ASCII))
                    || !"WAVE".equals(new String(b, 8, 4, StandardCharsets.US_ASCII))) {
                return null;
            }
            int pos = 12;
            while (pos + 8 <= b.length) {
                String id = new String(b, pos, 4, StandardCharsets.US_ASCII);
                int size = le(b, pos + 4, 4);
                if ("fmt ".equals(id) && pos + 24 <= b.length) {
                    wav.channels = le(b, pos + 10, 2);
                    wav.sampleRate = le(b, pos + 12, 4);
                    wav.bitsPerSample = le(b, pos + 22, 2);
                }
                else if ("data".equals(id)) {
                    wav.dataOffset = pos + 8;
                    wav.dataLength = Math.min(size, b.length - wav.dataOffset);
                    break;
                }
                pos += 8 + size + (size & 1);
            }
            if (wav.dataLength <= 0 || wav.byteRate() <= 0) {
                return null;
            }
            String name = file.getName();
            wav.title = name.substring(0, name.lastIndexOf('.'));
            return wav;
        }

        /** The file's header up to its data chunk, with lengths that never end. */
        byte[] endlessHeader() {
            byte[] header = Arrays.copyOf(bytes, dataOffset);
            putLe(header, 4, 0xFFFFFFFF);
            putLe(header, dataOffset - 4, 0xFFFFFFFF);
            return header;
        }

        private static int le(byte[] b, int at, int n) {
            int v = 0;
            for (int i = n - 1; i >= 0; i--) {
                v = v << 8 | b[at + i] & 0xFF;
            }
            return v;
        }

        private static void putLe(byte[] b, int at, int v) {
            for (int i = 0; i < 4; i++) {
                b[at + i] = (byte) (v >>> 8 * i);
            }
        }
    }
}
