// Stand-in for the launcher framework's Controllers, written from its callers in this app:
// the app shows no on-screen game controls, so init() has nothing to load here.
package com.renlalin.fcl.setting;

public final class Controllers {
    private Controllers() {}

    public static void init() {}
}
