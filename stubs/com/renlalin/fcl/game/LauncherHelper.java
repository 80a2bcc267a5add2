// Stand-in for the launcher framework's LauncherHelper, written from its callers in this app:
// the game itself is not part of this build, so launch() starts nothing; it logs one line
// ("Launch ...") with what would be launched, read from the version's setting.
package com.renlalin.fcl.game;

import android.app.Activity;
import com.renlalin.fcl.setting.Accounts;
import com.renlalin.fcl.setting.Profile;
import com.renlalin.fcl.setting.VersionSetting;
import com.renlalin.fclcore.util.Logging;
import java.io.IOException;

public final class LauncherHelper {
    private final Profile profile;
    private final Accounts.Account account;
    private final String version;

    /** The activity is not used here. */
    public LauncherHelper(Activity activity, Profile profile, Accounts.Account account, String version) {
        this.profile = profile;
        this.account = account;
        this.version = version;
    }

    public void launch() throws IOException {
        VersionSetting vs = profile.getRepository().specializeVersionSetting(version);
        if (vs == null) {
            Logging.log("Launch " + version + " skipped: version not installed");
            return;
        }
        Logging.log("Launch " + version
                + " player=" + account.getCharacter()
                + " memory=" + (vs.isAutoMemory() ? "auto" : vs.getMaxMemory() + "MB")
                + " javaArgs=[" + vs.getJavaArgs() + "]"
                + " backend=" + vs.getGraphicsBackend()
                + " renderer=" + vs.getRenderer()
                + " server=" + vs.getServerIp());
    }
}
