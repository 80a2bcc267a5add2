// Stand-in for the launcher framework's Profile, written from its callers in this app:
// a game directory with its version repository and the selected version.
package com.renlalin.fcl.setting;

import com.renlalin.fcl.game.GameRepository;
import java.io.File;

public final class Profile {
    private final File gameDir;
    private final GameRepository repository;
    private volatile String selectedVersion;

    /** The name is not used here. */
    public Profile(String name, File gameDir) {
        this.gameDir = gameDir;
        this.repository = new GameRepository(gameDir);
    }

    public File getGameDir() { return gameDir; }

    public GameRepository getRepository() { return repository; }

    public String getSelectedVersion() { return selectedVersion; }

    public void setSelectedVersion(String version) { selectedVersion = version; }
}
