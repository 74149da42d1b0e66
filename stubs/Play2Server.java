// Play2 stand-in: a small local replacement for the Play2 server, for runs and tests on this machine.
// Serves stubs/stations.json at /stations, and for every station a live HLS playlist whose 6 s
// segments slide with the clock; the segments are the committed seg0..seg3.ts, served in a cycle.
// Run from the project root: java stubs/Play2Server.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class Play2Server {
    static final Path DIR = Path.of("stubs");
    static final long SEGMENT_MS = 6_000;
    // 32 segments of 6 s: more than the 180 s that a new listener fetches at once.
    static final int WINDOW = 32;
    static final int CYCLE = 4;

    private final HttpServer server;

    public Play2Server(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/stations", exchange -> send(exchange, Files.readAllBytes(DIR.resolve("stations.json"))));
        server.createContext("/hls/", this::hls);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void hls(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().replaceAll(".*/", "");
        if (name.equals("live.m3u8")) {
            send(exchange, playlist(System.currentTimeMillis() / SEGMENT_MS).getBytes(StandardCharsets.UTF_8));
        } else if (name.matches("\\d+\\.ts")) {
            long sequence = Long.parseLong(name.replace(".ts", ""));
            send(exchange, Files.readAllBytes(DIR.resolve("seg" + sequence % CYCLE + ".ts")));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    // The cycle starting over is a discontinuity: a segment's generation is its sequence / CYCLE.
    static String playlist(long newest) {
        long first = newest - WINDOW + 1;
        StringBuilder text = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n")
            .append("#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n')
            .append("#EXT-X-DISCONTINUITY-SEQUENCE:").append(first / CYCLE).append('\n');
        for (long sequence = first; sequence <= newest; sequence++) {
            if (sequence > first && sequence % CYCLE == 0) text.append("#EXT-X-DISCONTINUITY\n");
            text.append("#EXTINF:6.000,\n").append(sequence).append(".ts\n");
        }
        return text.toString();
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        Play2Server server = new Play2Server(Integer.parseInt(args[0]));
        System.out.println("Play2 stand-in on http://localhost:" + server.port());
    }
}
