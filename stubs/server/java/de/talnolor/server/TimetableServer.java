// Stand-in for the timetable servers, written for this app: a small HTTP server on the JDK's
// com.sun.net.httpserver that answers the app's URL_* services from the timetable in
// stubs/server/data. Paths and parameter names are the ones set in src/main/res/raw/config.properties.
package de.talnolor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Start with {@link #start(int)} (0 picks a free port, see {@link #getPort()}) or from the command
 * line: {@code java de.talnolor.server.TimetableServer [port]} (default 18380). The data folder is
 * the system property {@code talnolor.server.data}, else stubs/server/data below the working
 * folder or one of its parents.
 */
public final class TimetableServer {

    public static final int DEFAULT_PORT = 18380;

    /** A service turns a request into an answer. */
    public interface Service {
        Reply handle(Request request) throws IOException;
    }

    /** An answer: HTTP status, content type and body. */
    public record Reply(int status, String contentType, byte[] body) {
        public static Reply xml(String text) {
            return new Reply(200, "text/xml; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private final Timetable timetable;
    /** What the usage receivers got (web-bug hits, log lines). */
    public final Usage usage = new Usage();
    private final Map<String, Service> services = new LinkedHashMap<>();
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private boolean verbose;

    private TimetableServer(int port, Path dir) throws IOException {
        this.timetable = Timetable.load(dir);
        Locations locations = new Locations(timetable);
        // One entry a service: document path -> handler.
        services.put("/bin/query.exe/dn", locations::search);
        services.put("/bin/nearby.exe", locations::nearby);
        services.put("/bin/ticket.exe", new Tickets(timetable, () -> "http://127.0.0.1:" + getPort())::link);
        services.put("/info/ontime.html", new OnTime(timetable)::page);
        services.put("/webbug", usage::webBug);
        services.put("/log", usage::log);
        Connections connections = new Connections(timetable);
        services.put("/bin/query.exe", connections::search);
        services.put("/bin/footpath.exe", connections::footpath);
        Deferred deferred = new Deferred(timetable, connections, () -> "http://127.0.0.1:" + getPort(), dir);
        services.put(Deferred.PATH, deferred::order);
        services.put(Deferred.BOARD, deferred::board);
        services.put(Deferred.STATUS, deferred::status);
        services.put(Deferred.DATA, deferred::data);
        StationBoard board = new StationBoard(timetable);
        services.put("/bin/stboard.exe", board::board);
        services.put("/bin/stboard.exe/tid", board::trainId);
        services.put(TrainRun.PATH, new TrainRun(timetable)::details);
        services.put("/bin/realgraph.exe", new TrainRun(timetable)::route);
        services.put("/bin/trainsearch.exe", new TrainSearch(timetable)::search);
        News news = new News(dir, this::getPort);
        services.put("/bin/news.exe/channels", news::list);
        services.put(News.FEED, news::feed);
        LiveMap liveMap = new LiveMap(timetable);
        services.put(LiveMap.PATH, liveMap::trains);
        services.put(LiveMap.ROUTE, liveMap::route);
        Push push = new Push(timetable);
        services.put(Push.PATH + "/token", push::token);
        services.put(Push.PATH + "/save", push::save);
        services.put(Push.PATH + "/detail", push::detail);
        services.put(Push.PATH + "/delete", push::delete);
        Plans plans = new Plans(dir);
        services.put(Plans.INFO, plans::info);
        services.put(Plans.TILE, plans::tile);
        services.put(MatchMe.PATH, new MatchMe(timetable)::match);
        services.put("/bin/textsearch.exe", new TextSearch(timetable)::search);

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::exchange);
        http.setExecutor(executor);
        http.start();
    }

    public static TimetableServer start(int port) {
        try {
            return new TimetableServer(port, dataDir());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public Timetable getTimetable() {
        return timetable;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        TimetableServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        server.verbose = true;
        System.out.println("Timetable stand-in on http://127.0.0.1:" + server.getPort() + " " + server.services.keySet());
    }

    private void exchange(HttpExchange ex) throws IOException {
        try {
            Request request = new Request(ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(),
                    ex.getRequestBody().readAllBytes());
            Service service = services.get(request.path);
            // A path below a service's own (the train link of journey details) goes to that service.
            for (String p = request.path; service == null && p.lastIndexOf('/') > 0; ) {
                p = p.substring(0, p.lastIndexOf('/'));
                service = services.get(p);
            }
            Reply reply;
            try {
                reply = service == null ? Reply.text(404, "no service at " + request.path) : service.handle(request);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                reply = Reply.text(500, e.toString());
            }
            if (verbose) {
                System.out.println(ex.getRequestMethod() + " " + request.path + " " + request.params + " -> " + reply.status());
            }
            ex.getResponseHeaders().set("Content-Type", reply.contentType());
            ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body());
            }
        } finally {
            ex.close();
        }
    }

    private static Path dataDir() throws IOException {
        String prop = System.getProperty("talnolor.server.data");
        if (prop != null) return Path.of(prop);
        for (Path p = Path.of("").toAbsolutePath(); p != null; p = p.getParent()) {
            if (Files.isDirectory(p.resolve("stubs/server/data"))) return p.resolve("stubs/server/data");
        }
        try {
            // Below the build output (target/classes) when started from elsewhere.
            Path classes = Path.of(TimetableServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (Path p = classes; p != null; p = p.getParent()) {
                if (Files.isDirectory(p.resolve("stubs/server/data"))) return p.resolve("stubs/server/data");
            }
        } catch (URISyntaxException | RuntimeException ignored) {
        }
        throw new IOException("no stubs/server/data found; set -Dtalnolor.server.data=DIR");
    }
}
