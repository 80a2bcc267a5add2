// Stand-in for the launcher framework's Profiles, written from its callers in this app:
// the profile list and the selected profile, kept in memory.
package com.renlalin.fcl.setting;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Profiles {
    private static final List<Profile> profiles = new CopyOnWriteArrayList<>();
    private static volatile Profile selected;

    private Profiles() {}

    public static List<Profile> getProfiles() { return profiles; }

    public static void addProfile(Profile profile) { profiles.add(profile); }

    public static void removeProfile(Profile profile) {
        profiles.remove(profile);
        if (selected == profile) selected = null;
    }

    public static Profile getSelectedProfile() { return selected; }

    public static void setSelectedProfile(Profile profile) { selected = profile; }
}
