// Stand-in for the timetable servers, written for this app: the station site plans of plans.txt,
// answered as the properties that TileMapView reads and as the PNG tiles its page shows.
package de.talnolor.server;

import de.talnolor.server.TimetableServer.Reply;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * info ({@value #INFO}?plan=station id&level=n&zoom=z): {@code Error=0, X1=<tiles across>,
 * Y1=<tiles down>, TileUrl=tile?plan=..&level=..&zoom=..&tile=[TILENUMBER]} (relative to the app's
 * URL_BASE_LAGEPLAN); {@code Error=1} for a plan or level that does not exist, {@code Error=2} for a
 * zoom below 1.
 * <p>
 * tile ({@value #TILE}?plan&level&zoom&tile=n, tiles counted row by row from 0): a 256 x 256 PNG,
 * the level's floor in its colour with a dark edge, white outside it; 404 for an unknown plan or tile.
 */
final class Plans {
    static final String INFO = "/bin/plan.exe/info", TILE = "/bin/plan.exe/tile";
    private static final int TILE_SIZE = 256;

    private record Level(int width, int height, int colour) {}

    private final Map<String, Level> levels = new HashMap<>();

    Plans(Path dir) throws IOException {
        for (String line : Files.readAllLines(dir.resolve("plans.txt"), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.trim().startsWith("#")) continue;
            String[] f = line.trim().split("\\|");
            levels.put(f[0] + "/" + f[1], new Level(Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4], 16)));
        }
    }

    Reply info(Request request) {
        Level level = levels.get(request.param("plan", "") + "/" + request.param("level", ""));
        int zoom = request.intParam("zoom", 0);
        if (level == null || zoom < 1) return Reply.text(200, "Error=" + (level == null ? 1 : 2) + "\n");
        return Reply.text(200, "Error=0\nX1=" + tiles(level.width(), zoom) + "\nY1=" + tiles(level.height(), zoom)
                + "\nTileUrl=tile?plan=" + request.param("plan") + "&level=" + request.param("level") + "&zoom=" + zoom
                + "&tile=[TILENUMBER]\n");
    }

    Reply tile(Request request) throws IOException {
        Level level = levels.get(request.param("plan", "") + "/" + request.param("level", ""));
        int zoom = request.intParam("zoom", 0), n = request.intParam("tile", -1);
        if (level == null || zoom < 1 || n < 0 || n >= tiles(level.width(), zoom) * tiles(level.height(), zoom)) {
            return Reply.text(404, "no such tile");
        }
        int across = tiles(level.width(), zoom), left = n % across * TILE_SIZE, top = n / across * TILE_SIZE;
        int w = level.width() * zoom, h = level.height() * zoom;
        BufferedImage image = new BufferedImage(TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < TILE_SIZE; y++) {
            for (int x = 0; x < TILE_SIZE; x++) {
                int px = left + x, py = top + y;
                boolean inside = px < w && py < h, edge = inside && (px < 2 || py < 2 || px >= w - 2 || py >= h - 2);
                image.setRGB(x, y, edge ? 0x404040 : inside ? level.colour() : 0xffffff);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new Reply(200, "image/png", png.toByteArray());
    }

    private static int tiles(int metres, int zoom) {
        return (metres * zoom + TILE_SIZE - 1) / TILE_SIZE;
    }
}
