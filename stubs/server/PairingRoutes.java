// Stand-in server paths of one area of the app, with the state they answer from (tests and the start only).
package server;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

/** Device pairing (code, login and password), the device session and the account's casas. */
public class PairingRoutes {
    /** A paired screen: its account, name and when it was paired. */
    public static class Screen {
        public final String login, name, installationId;
        public final Instant since = Instant.now();

        Screen(String login, String name, String installationId) {
            this.login = login;
            this.name = name;
            this.installationId = installationId;
        }
    }

    private final StubServer server;
    /** Pairing codes issued and not used yet: code -> account login. */
    public final Map<String, String> codes = new ConcurrentHashMap<>();
    /** Accounts: login -> password. */
    public final Map<String, String> passwords = new ConcurrentHashMap<>();
    /** Logins whose password is provisional: they must send novaSenha. */
    public final Set<String> provisional = ConcurrentHashMap.newKeySet();
    /** Failed password attempts per login; from maxAttempts on the answer is 429. */
    public final Map<String, Integer> failures = new ConcurrentHashMap<>();
    public volatile int maxAttempts = 5;
    /** Screens an account may use at once; more need forceScreen, which drops the oldest. */
    public volatile int screenLimit = 1;
    /** Device token -> its screen (the token itself also sits in server.deviceTokens). */
    public final Map<String, Screen> screens = new ConcurrentHashMap<>();
    /** The casaInicial that /modules/casas answers. */
    public volatile String casaInicial = "logistica";

    public PairingRoutes(StubServer server) {
        this.server = server;
        server.route("POST", "/mobile/devices/pair", r -> {
            JSONObject body = r.json();
            String code = body.optString("code").trim();
            String login = codes.get(code);
            if (login == null) {
                return StubServer.Reply.error(400, "INVALID_CODE", "Código inválido ou vencido. Gere um código novo no painel.");
            }
            StubServer.Reply reply = pair(login, body);
            if (reply.status == 200) codes.remove(code);
            return reply;
        });
        server.route("POST", "/mobile/devices/password-pair", r -> {
            JSONObject body = r.json();
            String login = body.optString("login");
            if (failures.getOrDefault(login, 0) >= maxAttempts) {
                return StubServer.Reply.error(429, "TOO_MANY_ATTEMPTS", "Muitas tentativas.");
            }
            if (!body.optString("password").equals(passwords.get(login))) {
                failures.merge(login, 1, Integer::sum);
                return StubServer.Reply.error(401, "INVALID_CREDENTIALS", "Login ou senha incorretos.");
            }
            failures.remove(login);
            String novaSenha = body.optString("novaSenha", null);
            if (provisional.contains(login)) {
                if (novaSenha == null) {
                    return StubServer.Reply.error(403, "PASSWORD_CHANGE_REQUIRED", "Crie uma senha nova.");
                }
                passwords.put(login, novaSenha);
                provisional.remove(login);
            }
            return pair(login, body);
        });
        server.route("POST", "/mobile/devices/session", r -> {
            JSONObject body = r.json();
            String token = body.optString("deviceToken");
            String installation = server.deviceTokens.get(token);
            if (installation == null || !installation.equals(body.optString("installationId"))) {
                return StubServer.Reply.error(401, "DEVICE_REVOKED", "Aparelho desconectado.");
            }
            return StubServer.Reply.json(200, new JSONObject().put("entryUrl", server.origin() + "/hoje"));
        });
        server.route("GET", "/modules/casas", r -> server.device(r) == null
                ? StubServer.Reply.error(401, "DEVICE_REVOKED", "Aparelho desconectado.")
                : StubServer.Reply.json(200, new JSONObject().put("casaInicial", casaInicial)));
    }

    /** Issues [code] for the account [login], as the panel does. */
    public void addCode(String code, String login) {
        codes.put(code, login);
    }

    public void addCode(String code) {
        addCode(code, "entregador");
    }

    /** Pairs a screen of another device to [login] and returns its device token. */
    public String addScreen(String login, String name) {
        return add(login, name, "outro_" + UUID.randomUUID());
    }

    private String add(String login, String name, String installationId) {
        String token = "dt_" + UUID.randomUUID();
        screens.put(token, new Screen(login, name, installationId));
        server.deviceTokens.put(token, installationId);
        return token;
    }

    /** Hands out a device token, or 409 when the account's screens are taken and forceScreen is off. */
    private StubServer.Reply pair(String login, JSONObject body) throws Exception {
        String installation = body.optString("installationId");
        List<String> others = new ArrayList<>();
        screens.forEach((token, s) -> {
            if (s.login.equals(login) && !s.installationId.equals(installation)) others.add(token);
        });
        others.sort((a, b) -> screens.get(a).since.compareTo(screens.get(b).since));
        int drop = others.size() - screenLimit + 1;
        if (drop > 0 && !body.optBoolean("forceScreen")) {
            JSONArray derruba = new JSONArray();
            for (String token : others.subList(0, drop)) {
                Screen s = screens.get(token);
                derruba.put(new JSONObject().put("nome", s.name).put("vistoEm", s.since.toString()));
            }
            return StubServer.Reply.json(409, new JSONObject().put("code", "SCREEN_LIMIT")
                    .put("message", "Sua conta está em uso em outra tela.").put("conta", login)
                    .put("limite", screenLimit).put("derruba", derruba));
        }
        for (int i = 0; i < drop; i++) {
            screens.remove(others.get(i));
            server.deviceTokens.remove(others.get(i));
        }
        // A device pairing again replaces its own earlier token.
        for (Map.Entry<String, Screen> e : new ArrayList<>(screens.entrySet())) {
            if (!e.getValue().installationId.equals(installation)) continue;
            screens.remove(e.getKey());
            server.deviceTokens.remove(e.getKey());
        }
        String token = add(login, body.optString("deviceName"), installation);
        return StubServer.Reply.json(200, new JSONObject().put("deviceToken", token));
    }
}
