// Stand-in for the launcher framework's game repository, written from its callers in this app:
// the versions under <gameDir>/versions/<id>/ (<id>.json, <id>.jar, modpack.cfg, fclversion.cfg);
// every version shares <gameDir> as its run directory.
package com.renlalin.fcl.game;

import com.renlalin.fcl.setting.VersionSetting;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public final class GameRepository {
    private final File baseDirectory;
    private volatile Set<String> versions = new HashSet<>();
    private volatile boolean loaded;

    public GameRepository(File baseDirectory) { this.baseDirectory = baseDirectory; }

    public boolean isLoaded() { return loaded; }

    /** Rescans versions/ and marks the repository loaded. */
    public synchronized void refreshVersions() {
        Set<String> found = new HashSet<>();
        File[] dirs = new File(baseDirectory, "versions").listFiles(File::isDirectory);
        if (dirs != null) {
            for (File dir : dirs) {
                if (new File(dir, dir.getName() + ".json").isFile()) found.add(dir.getName());
            }
        }
        versions = found;
        loaded = true;
    }

    /** Whether the last scan found the version. */
    public boolean hasVersion(String id) { return versions.contains(id); }

    public File getBaseDirectory() { return baseDirectory; }

    File getVersionRoot(String id) { return new File(baseDirectory, "versions/" + id); }

    public File getVersionJar(String id) { return new File(getVersionRoot(id), id + ".jar"); }

    public File getModpackConfiguration(String id) {
        return new File(getVersionRoot(id), "modpack.cfg");
    }

    public File getRunDirectory(String id) { return baseDirectory; }

    /** The version's own setting, or null when the version is not on disk. */
    public VersionSetting specializeVersionSetting(String id) throws IOException {
        if (!new File(getVersionRoot(id), id + ".json").isFile()) return null;
        return VersionSetting.load(new File(getVersionRoot(id), "fclversion.cfg"));
    }
}
