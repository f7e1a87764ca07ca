// Stand-in server paths of one area of the app, with the state they answer from (tests and the start only).
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Push registration, heartbeat, recados (pull, acknowledgement, alarm answers) and mobile actions
 * (pending, status). Every path answers 401 to a device token the server does not hold.
 */
public class MessagingRoutes {
    /** Push token registered per installation id (last one wins). */
    public final Map<String, JSONObject> pushRegistrations = new ConcurrentHashMap<>();
    /** When set, push registration answers 403. */
    public volatile boolean pushBlocked;
    /** Installation ids, in the order their heartbeats arrived. */
    public final List<String> heartbeats = new CopyOnWriteArrayList<>();
    /** Recados a test queued, handed out on pull until acknowledged. */
    public final List<JSONObject> recados = new CopyOnWriteArrayList<>();
    /** Acknowledged recado ids, in order. */
    public final List<String> acknowledged = new CopyOnWriteArrayList<>();
    /** Alarm answers received, by recado id (last one wins). */
    public final Map<String, JSONObject> answers = new ConcurrentHashMap<>();
    /** Mobile actions a test queued, handed out until reported completed. */
    public final List<JSONObject> actions = new CopyOnWriteArrayList<>();
    /** Status reports received, in order. */
    public final List<JSONObject> statusReports = new CopyOnWriteArrayList<>();

    private final StubServer server;

    public MessagingRoutes(StubServer server) {
        this.server = server;
        server.route("POST", "/mobile/actions/register-push", r -> withDevice(r, (device, body) -> {
            if (pushBlocked) return StubServer.Reply.error(403, "PUSH_BLOQUEADO", "Registro de push recusado");
            pushRegistrations.put(device, body);
            return ok();
        }));
        server.route("POST", "/mobile/devices/heartbeat", r -> withDevice(r, (device, body) -> {
            heartbeats.add(device);
            return ok();
        }));
        server.route("POST", "/mobile/logistica/recados/pull", r -> withDevice(r, (device, body) ->
                StubServer.Reply.json(200, new JSONObject().put("recados", new JSONArray(recados)))));
        server.route("POST", "/mobile/logistica/recados/recebidos", r -> withDevice(r, (device, body) -> {
            JSONArray ids = body.optJSONArray("ids");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                String id = ids.optString(i);
                acknowledged.add(id);
                recados.removeIf(o -> o.optString("id").trim().equals(id));
            }
            return ok();
        }));
        server.route("POST", "/mobile/logistica/recados/respostas", r -> withDevice(r, (device, body) -> {
            JSONArray list = body.optJSONArray("respostas");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject answer = list.optJSONObject(i);
                if (answer != null) answers.put(answer.optString("id"), answer);
            }
            return ok();
        }));
        server.route("POST", "/mobile/actions/pending", r -> withDevice(r, (device, body) ->
                StubServer.Reply.json(200, new JSONObject().put("actions", new JSONArray(actions)))));
        server.route("POST", "/mobile/actions/status", r -> withDevice(r, (device, body) -> {
            statusReports.add(body);
            if ("completed".equals(body.optString("status"))) {
                actions.removeIf(a -> a.optString("id").equals(body.optString("actionId")));
            }
            return ok();
        }));
    }

    private interface DeviceHandler {
        StubServer.Reply handle(String device, JSONObject body) throws Exception;
    }

    /** The device of the bearer token, or of the body's deviceToken; 401 when neither is held. */
    private StubServer.Reply withDevice(StubServer.Request r, DeviceHandler handler) throws Exception {
        JSONObject body = r.json();
        String device = server.device(r);
        if (device == null) device = server.deviceTokens.get(body.optString("deviceToken"));
        if (device == null) return StubServer.Reply.error(401, "NAO_AUTORIZADO", "Aparelho não pareado");
        return handler.handle(device, body);
    }

    private static StubServer.Reply ok() {
        return StubServer.Reply.json(200, "{\"ok\":true}");
    }
}
