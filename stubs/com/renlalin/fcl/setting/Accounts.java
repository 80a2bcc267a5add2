// Stand-in for the launcher framework's Accounts, written from its callers in this app:
// signs in against an authlib-injector (Yggdrasil style) server with a real POST to
// <url>/authserver/authenticate and keeps the accounts, and which one is selected, in memory.
package com.renlalin.fcl.setting;

import android.content.Context;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renlalin.fclcore.auth.authlibinjector.AuthlibInjectorServer;
import com.renlalin.fclcore.auth.yggdrasil.GameProfile;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Accounts {
    private static final List<Account> accounts = new CopyOnWriteArrayList<>();
    private static volatile Account selected;

    private Accounts() {}

    public static AccountFactory getAccountFactoryByAuthlibInjectorServer(AuthlibInjectorServer server) {
        return new AccountFactory(server);
    }

    public static void addAccount(Account account) { accounts.add(account); }

    /** The account list itself; removing the selected account from it unselects it. */
    public static List<Account> getAccounts() { return accounts; }

    /** The selected account while it is still in the list, else null. */
    public static Account getSelectedAccount() {
        Account account = selected;
        return account != null && accounts.contains(account) ? account : null;
    }

    public static void setSelectedAccount(Account account) { selected = account; }

    /** The server's refusal text, "Network error: ..." for an IOException, else the message. */
    public static String localizeErrorMessage(Context context, Exception e) {
        if (e instanceof AuthRefusedException) return e.getMessage();
        if (e instanceof IOException) return "Network error: " + e.getMessage();
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    /** Picks the character to play from those the server offers. */
    public interface CharacterSelector {
        GameProfile select(AuthlibInjectorServer server, List<GameProfile> profiles) throws Exception;
    }

    /** The auth server refused; the message is the server's errorMessage. */
    public static final class AuthRefusedException extends Exception {
        public AuthRefusedException(String message) { super(message); }
    }

    public static final class AccountFactory {
        private final AuthlibInjectorServer server;

        AccountFactory(AuthlibInjectorServer server) { this.server = server; }

        /** Signs in; progressCallback and additionalData (the server again) are not used here. */
        public Account create(CharacterSelector selector, String username, String password,
                              Object progressCallback, Object additionalData) throws Exception {
            Map<String, Object> body = Map.of(
                    "agent", Map.of("name", "Minecraft", "version", 1),
                    "username", username,
                    "password", password,
                    "clientToken", UUID.randomUUID().toString().replace("-", ""),
                    "requestUser", true);
            String url = server.getUrl().replaceAll("/+$", "") + "/authserver/authenticate";
            JsonObject reply = post(url, body);
            List<GameProfile> profiles = new ArrayList<>();
            if (reply.has("availableProfiles")) {
                for (JsonElement e : reply.getAsJsonArray("availableProfiles")) {
                    JsonObject p = e.getAsJsonObject();
                    // servers send the id as 32 hex digits, without dashes
                    String id = p.get("id").getAsString()
                            .replaceFirst("^(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})$", "$1-$2-$3-$4-$5");
                    profiles.add(new GameProfile(UUID.fromString(id), p.get("name").getAsString()));
                }
            }
            GameProfile chosen = selector.select(server, profiles);
            return new Account(chosen.getName(), reply.get("accessToken").getAsString());
        }

        private static JsonObject post(String url, Map<String, Object> body)
                throws IOException, AuthRefusedException {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
                }
                int code = conn.getResponseCode();
                InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                JsonObject json = null;
                try {
                    json = JsonParser.parseString(text).getAsJsonObject();
                } catch (RuntimeException notAnObject) {
                    // left null: reported below
                }
                if (code / 100 == 2 && json != null) return json;
                throw new AuthRefusedException(json != null && json.has("errorMessage")
                        ? json.get("errorMessage").getAsString() : "Auth server answered HTTP " + code);
            } finally {
                conn.disconnect();
            }
        }
    }

    /** A signed-in account: the chosen character and the token sign-in got. */
    public static final class Account {
        private final String character;
        private final String accessToken;

        Account(String character, String accessToken) {
            this.character = character;
            this.accessToken = accessToken;
        }

        public String getCharacter() { return character; }

        /** Returns the token from sign-in; it is not refreshed here. */
        public AuthInfo logIn() { return new AuthInfo(accessToken); }
    }

    public static final class AuthInfo {
        private final String accessToken;

        AuthInfo(String accessToken) { this.accessToken = accessToken; }

        public String getAccessToken() { return accessToken; }
    }
}
