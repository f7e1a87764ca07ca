// Stand-in server paths of one area of the app, with the state they answer from (tests and the start only).
package server;

public class SiteRoutes {
    /** A site session: the device token it was issued to, and when. */
    public static class Session {
        public final String deviceToken;
        public final java.time.Instant since = java.time.Instant.now();

        public Session(String deviceToken) {
            this.deviceToken = deviceToken;
        }
    }

    /** Site tokens handed out: site token -> session. */
    public final java.util.Map<String, Session> sessions = new java.util.concurrent.ConcurrentHashMap<>();
    /** Logins whose site access is blocked: their site-token requests get 403. */
    public final java.util.Set<String> blocked = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public SiteRoutes(StubServer server) {
        // Site token for a paired device (bearer). The account's other active screens beyond its limit
        // answer 409 with the screens to drop, unless forceScreen drops them; "anterior" is replaced.
        server.route("POST", "/mobile/devices/site-token", r -> {
            String bearer = r.bearer();
            PairingRoutes.Screen screen = bearer == null ? null : server.pairing.screens.get(bearer);
            if (server.device(r) == null) {
                return StubServer.Reply.error(401, "DEVICE_REVOKED", "Aparelho desconectado.");
            }
            // A device token put straight into server.deviceTokens counts as a screen of its own login.
            String login = screen != null ? screen.login : bearer;
            if (blocked.contains(login)) return StubServer.Reply.error(403, "BLOCKED", "Acesso bloqueado.");
            org.json.JSONObject body = r.json();
            java.util.List<String> others = new java.util.ArrayList<>();
            sessions.forEach((token, s) -> {
                PairingRoutes.Screen other = server.pairing.screens.get(s.deviceToken);
                if (other != null && other.login.equals(login) && !s.deviceToken.equals(bearer)) others.add(token);
            });
            others.sort((a, b) -> sessions.get(a).since.compareTo(sessions.get(b).since));
            int drop = others.size() - server.pairing.screenLimit + 1;
            if (drop > 0 && !body.optBoolean("forceScreen")) {
                org.json.JSONArray derruba = new org.json.JSONArray();
                for (String token : others.subList(0, drop)) {
                    Session s = sessions.get(token);
                    derruba.put(new org.json.JSONObject().put("nome", server.pairing.screens.get(s.deviceToken).name)
                            .put("vistoEm", s.since.toString()));
                }
                return StubServer.Reply.json(409, new org.json.JSONObject().put("code", "SCREEN_IN_USE")
                        .put("conta", login).put("limite", server.pairing.screenLimit).put("derruba", derruba));
            }
            for (int i = 0; i < drop; i++) sessions.remove(others.get(i));
            sessions.remove(body.optString("anterior"));
            String token = "st_" + java.util.UUID.randomUUID();
            sessions.put(token, new Session(bearer));
            return StubServer.Reply.json(200, new org.json.JSONObject().put("token", token));
        });
    }
}
