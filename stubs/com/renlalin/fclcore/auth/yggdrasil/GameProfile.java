// Stand-in for the launcher framework's GameProfile, written from its callers in this app:
// one player character offered by the auth server (id and name).
package com.renlalin.fclcore.auth.yggdrasil;

import java.util.UUID;

public final class GameProfile {
    private final UUID id;
    private final String name;

    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() { return id; }

    public String getName() { return name; }
}
