// Stand-in for the launcher framework's ThemeEngine, written from its callers in this app:
// the app styles itself, so setting up the theme engine has nothing to do here.
package com.renlalin.fcllibrary.component.theme;

import android.content.Context;

public final class ThemeEngine {
    private ThemeEngine() {}

    public static void setupThemeEngine(Context context) {}
}
