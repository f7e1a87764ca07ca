// Stand-in server paths of one area of the app, with the state they answer from (tests and the start only).
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;
import org.json.JSONObject;

/**
 * The map file (GET /mapa/..., HTTP Range) and the radar file: GET /mobile/radares answers its seal
 * (SHA-256 of the gzip), GET /mobile/radares/arquivo the gzip itself; both need a device token.
 */
public class MapRoutes {
    /** The PMTiles v3 file served under /mapa/ (see {@link #setTiles}). */
    public volatile byte[] pmtiles = new byte[0];
    /** Answer 200 with the whole file instead of the asked range. */
    public volatile boolean ignoreRange;
    /** Send each range this many bytes short. */
    public volatile int cutBytes;
    /** The radar file in gzip, and its seal (null = the gzip's real SHA-256). */
    public volatile byte[] radarGz;
    public volatile String radarSeal;
    /** The radar endpoints answer 503. */
    public volatile boolean radarDown;

    public MapRoutes(StubServer server) {
        server.route("GET", "/mapa/*", r -> {
            byte[] file = pmtiles;
            String range = r.header("Range");
            if (ignoreRange || range == null || !range.startsWith("bytes=")) {
                return new StubServer.Reply(200, "application/octet-stream", file);
            }
            String[] ab = range.substring(6).split("-");
            long a = Long.parseLong(ab[0]);
            long b = Math.min(ab.length > 1 ? Long.parseLong(ab[1]) : file.length - 1, file.length - 1L);
            if (a > b) return new StubServer.Reply(416, "text/plain", new byte[0]).header("Content-Range", "bytes */" + file.length);
            // When cutBytes is above 0 the body is shorter than the span Content-Range still
            // names, which HTTP does not allow: a=0, b=99, cutBytes=10 sends bytes 0 to 89 under
            // bytes 0-99/n.
            byte[] part = Arrays.copyOfRange(file, (int) a, (int) Math.max(a, b + 1 - cutBytes));
            return new StubServer.Reply(206, "application/octet-stream", part).header("Content-Range", "bytes " + a + "-" + b + "/" + file.length);
        });
        server.route("GET", "/mobile/radares", r -> {
            StubServer.Reply refused = radar(server, r);
            return refused != null ? refused
                    : StubServer.Reply.json(200, new JSONObject().put("selo", radarSeal != null ? radarSeal : StubServer.sha256(radarGz)));
        });
        server.route("GET", "/mobile/radares/arquivo", r -> {
            StubServer.Reply refused = radar(server, r);
            return refused != null ? refused : new StubServer.Reply(200, "application/gzip", radarGz);
        });
    }

    private StubServer.Reply radar(StubServer server, StubServer.Request r) {
        if (radarDown) return StubServer.Reply.error(503, "FORA", "Fora do ar");
        if (server.device(r) == null) return StubServer.Reply.error(401, "TOKEN", "Aparelho não pareado");
        if (radarGz == null) return StubServer.Reply.error(404, "SEM_RADARES", "Sem arquivo de radares");
        return null;
    }

    /** Publishes a new radar file (one point per line). */
    public void setRadar(String text) throws IOException {
        radarGz = gzip(text.getBytes(StandardCharsets.UTF_8));
        radarSeal = null;
    }

    /**
     * Builds the served PMTiles v3 file from tiles keyed "z/x/y" (ids from tileIds): gzip'd
     * directories, equal neighbouring tiles as one run, and leaf directories of leafEntries
     * entries each when leafEntries > 0; gzipTiles stores the tiles gzip'd (tile compression 2).
     */
    public void setTiles(Map<Long, byte[]> tilesById, boolean gzipTiles, int leafEntries) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        List<long[]> entries = new ArrayList<>(); // id, offset, length, run
        for (Map.Entry<Long, byte[]> t : new TreeMap<>(tilesById).entrySet()) {
            byte[] bytes = gzipTiles ? gzip(t.getValue()) : t.getValue();
            long[] last = entries.isEmpty() ? null : entries.get(entries.size() - 1);
            byte[] all = data.toByteArray();
            if (last != null && last[0] + last[3] == t.getKey()
                    && Arrays.equals(Arrays.copyOfRange(all, (int) last[1], (int) (last[1] + last[2])), bytes)) {
                last[3]++;
                continue;
            }
            entries.add(new long[] {t.getKey(), data.size(), bytes.length, 1});
            data.write(bytes);
        }
        byte[] root;
        ByteArrayOutputStream leaves = new ByteArrayOutputStream();
        if (leafEntries > 0) {
            List<long[]> pointers = new ArrayList<>();
            for (int i = 0; i < entries.size(); i += leafEntries) {
                byte[] leaf = directory(entries.subList(i, Math.min(entries.size(), i + leafEntries)));
                pointers.add(new long[] {entries.get(i)[0], leaves.size(), leaf.length, 0});
                leaves.write(leaf);
            }
            root = directory(pointers);
        } else {
            root = directory(entries);
        }
        ByteBuffer h = ByteBuffer.allocate(127).order(ByteOrder.LITTLE_ENDIAN);
        h.put("PMTiles".getBytes(StandardCharsets.US_ASCII)).put((byte) 3);
        long leafOffset = 127 + root.length, dataOffset = leafOffset + leaves.size();
        // The metadata section is empty, with its offset at the file's end and its length 0, while
        // PMTiles v3 keeps a JSON metadata object there.
        h.putLong(127).putLong(root.length).putLong(dataOffset + data.size()).putLong(0)
                .putLong(leafOffset).putLong(leaves.size()).putLong(dataOffset).putLong(data.size())
                .putLong(tilesById.size()).putLong(entries.size()).putLong(entries.size());
        // Tile type, zoom range, bounds and center are fixed values, not taken from the tiles as a
        // PMTiles header's are. So a file holding only zoom 15 tiles still claims zoom 0 to 14.
        h.put((byte) 1).put((byte) 2).put((byte) (gzipTiles ? 2 : 1)).put((byte) 1).put((byte) 0).put((byte) 14);
        h.putInt(-1800000000).putInt(-850000000).putInt(1800000000).putInt(850000000).put((byte) 0).putInt(0).putInt(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(h.array());
        out.write(root);
        leaves.writeTo(out);
        data.writeTo(out);
        pmtiles = out.toByteArray();
    }

    private static byte[] directory(List<long[]> entries) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        varint(b, entries.size());
        long last = 0;
        for (long[] e : entries) { varint(b, e[0] - last); last = e[0]; }
        for (long[] e : entries) varint(b, e[3]);
        for (long[] e : entries) varint(b, e[2]);
        for (int i = 0; i < entries.size(); i++) {
            long[] e = entries.get(i), p = i > 0 ? entries.get(i - 1) : null;
            varint(b, p != null && e[1] == p[1] + p[2] ? 0 : e[1] + 1);
        }
        return gzip(b.toByteArray());
    }

    private static void varint(ByteArrayOutputStream b, long v) {
        while (v >= 0x80) { b.write((int) (v & 0x7F) | 0x80); v >>>= 7; }
        b.write((int) v);
    }

    static byte[] gzip(byte[] raw) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(b)) { z.write(raw); }
        return b.toByteArray();
    }
}
