// Stand-in server paths of one area of the app, with the state they answer from (tests and the start only).
package server;

import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

/** Route telemetry events and operational commands / proof files, each recorded once per id or key. */
public class TrackingRoutes {
    public static final String EVENTS = "/mobile/logistica/rastreamento/eventos";
    public static final String COMMANDS = "/mobile/logistica/operacional/comandos";
    public static final String PROOFS = "/mobile/logistica/operacional/comprovantes";
    private static final Set<String> TYPES = Set.of("START", "PERIODIC", "ARRIVAL", "END");

    /** Telemetry events recorded: event id -> event (with its routeId and device). */
    public final Map<String, JSONObject> events = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Operational commands recorded: idempotency key -> command. */
    public final Map<String, JSONObject> commands = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Proofs recorded: id -> proof fields (without the bytes) plus "received", the byte count. */
    public final Map<String, JSONObject> proofs = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Routes closed on the server: their events get 410. */
    public final Set<String> closedRoutes = ConcurrentHashMap.newKeySet();
    /** While true every path here answers 503. */
    public volatile boolean failing;

    public TrackingRoutes(StubServer server) {
        server.route("POST", EVENTS, r -> {
            StubServer.Reply refused = refuse(server, r);
            if (refused != null) return refused;
            JSONObject body = r.json();
            String routeId = body.optString("routeId");
            if (closedRoutes.contains(routeId)) return StubServer.Reply.error(410, "ROUTE_CLOSED", "Rota encerrada.");
            JSONArray in = body.optJSONArray("events");
            if (routeId.isBlank() || in == null) return StubServer.Reply.error(400, "INVALID", "Lote sem rota ou eventos.");
            JSONArray accepted = new JSONArray(), rejected = new JSONArray();
            for (int i = 0; i < in.length(); i++) {
                JSONObject e = in.optJSONObject(i);
                String id = e == null ? "" : e.optString("eventId");
                JSONObject point = e == null ? null : e.optJSONObject("point");
                if (id.isBlank() || !TYPES.contains(e.optString("type"))) {
                    rejected.put(new JSONObject().put("eventId", id).put("action", "QUARANTINE_AND_CONTINUE"));
                } else if (point != null && (Math.abs(point.optDouble("lat", 99)) > 90 || Math.abs(point.optDouble("lng", 999)) > 180)) {
                    rejected.put(new JSONObject().put("eventId", id).put("action", "RETRY_WITHOUT_POINT"));
                } else {
                    events.putIfAbsent(id, new JSONObject(e.toString()).put("routeId", routeId).put("device", server.device(r)));
                    accepted.put(id);
                }
            }
            return StubServer.Reply.json(200, new JSONObject().put("accepted", accepted).put("rejected", rejected));
        });
        server.route("POST", COMMANDS, r -> {
            StubServer.Reply refused = refuse(server, r);
            if (refused != null) return refused;
            JSONObject body = r.json();
            String key = r.header("Idempotency-Key");
            if (key == null || key.isBlank() || !key.equals(body.optString("idempotencyKey"))) {
                return StubServer.Reply.error(400, "NO_KEY", "Comando sem chave de idempotência.");
            }
            boolean duplicate = commands.putIfAbsent(key, body) != null;
            return StubServer.Reply.json(200, new JSONObject().put("ok", true).put("duplicate", duplicate));
        });
        server.route("POST", PROOFS, r -> {
            StubServer.Reply refused = refuse(server, r);
            if (refused != null) return refused;
            JSONObject body = r.json();
            byte[] bytes = Base64.getDecoder().decode(body.optString("dados"));
            if (bytes.length != body.optLong("byteSize", -1) || !StubServer.sha256(bytes).equals(body.optString("sha256"))) {
                return StubServer.Reply.error(422, "CORRUPT", "Tamanho ou SHA-256 não conferem.");
            }
            body.remove("dados");
            proofs.putIfAbsent(body.optString("id"), body.put("received", bytes.length));
            return StubServer.Reply.json(200, new JSONObject().put("remoteId", "cp_" + body.optString("id")));
        });
    }

    private StubServer.Reply refuse(StubServer server, StubServer.Request r) {
        if (failing) return StubServer.Reply.error(503, "UNAVAILABLE", "Servidor indisponível.");
        if (server.device(r) == null) return StubServer.Reply.error(401, "UNAUTHORIZED", "Aparelho não pareado.");
        return null;
    }
}
