// Stand-in for the launcher framework's ConfigHolder, written from its callers in this app:
// holds one in-memory config whose only content is the list of authlib-injector servers.
package com.renlalin.fcl.setting;

import com.renlalin.fclcore.auth.authlibinjector.AuthlibInjectorServer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ConfigHolder {
    private static Config config;

    private ConfigHolder() {}

    /** Creates the config once; later calls keep it. */
    public static synchronized void init() {
        if (config == null) config = new Config();
    }

    public static synchronized Config config() {
        if (config == null) throw new IllegalStateException("ConfigHolder.init() has not run");
        return config;
    }

    public static final class Config {
        private final List<AuthlibInjectorServer> authlibInjectorServers = new CopyOnWriteArrayList<>();

        /** The registered servers; callers add to it directly. */
        public List<AuthlibInjectorServer> getAuthlibInjectorServers() {
            return authlibInjectorServers;
        }
    }
}
