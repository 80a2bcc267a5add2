// Stand-in for the launcher framework's AuthlibInjectorServer, written from its callers in this
// app: an auth server known by its url; locateServer keeps the url without asking the network.
package com.renlalin.fclcore.auth.authlibinjector;

public final class AuthlibInjectorServer {
    private final String url;

    private AuthlibInjectorServer(String url) { this.url = url; }

    public static AuthlibInjectorServer locateServer(String url) {
        return new AuthlibInjectorServer(url);
    }

    public String getUrl() { return url; }
}
