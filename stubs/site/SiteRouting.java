/*
 * Stand-in for the network path to the game's site, written from the app's callers; it is not the
 * real service. It sends every https URL whose host ends in ".example" to the local site stand-in
 * (SiteServer) as plain http on 127.0.0.1, same path and query, and refuses every other https host.
 */
package site;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Locale;

public final class SiteRouting {

    private SiteRouting() {}

    /**
     * Installs the routing once per JVM. Robolectric gives each sandbox its own copy of this class,
     * so the "installed" flag and the port live in System properties ("arx.site.routed",
     * "arx.site.port"); the port is read on every request, so a later server is picked up.
     */
    public static void install() {
        synchronized (URL.class) {
            if ("true".equals(System.getProperty("arx.site.routed"))) return;
            try {
                // null for every other protocol keeps the JDK's own handlers (http, file, jar, ...)
                URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Https() : null);
            } catch (Error e) {
                throw new IllegalStateException("another URLStreamHandlerFactory is already installed", e);
            }
            System.setProperty("arx.site.routed", "true");
        }
    }

    private static final class Https extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return openConnection(u, null);
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
            String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
            if (!host.endsWith(".example")) throw new IOException("no network: " + u);
            String port = System.getProperty("arx.site.port");
            if (port == null) throw new IOException("no network: the site stand-in is not running, for " + u);
            return new URL("http", "127.0.0.1", Integer.parseInt(port), u.getFile()).openConnection(Proxy.NO_PROXY);
        }

        @Override
        protected int getDefaultPort() {
            return 443;
        }

        /** No DNS look-ups when URLs are compared or hashed. */
        @Override
        protected synchronized InetAddress getHostAddress(URL u) {
            return null;
        }
    }
}
