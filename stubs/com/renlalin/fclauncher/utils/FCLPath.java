// Stand-in for the launcher framework's FCLPath, written from its callers in this app:
// loadPaths(Context) fills the folder paths under the app's own storage, makes the folders and
// keeps the application context for the other stand-ins.
package com.renlalin.fclauncher.utils;

import android.content.Context;
import java.io.File;

public final class FCLPath {
    public static Context CONTEXT;
    public static String LOG_DIR;
    public static String LWJGL_DIR;
    public static String JAVA_PATH;
    public static String JAVA_25_PATH;
    public static String JNA_PATH;
    public static String CACIOCAVALLO_8_DIR;
    public static String CACIOCAVALLO_17_DIR;
    public static String PRIVATE_COMMON_DIR;
    public static String CACHE_DIR;

    private FCLPath() {}

    public static void loadPaths(Context context) {
        CONTEXT = context.getApplicationContext();
        String files = context.getFilesDir().getAbsolutePath();
        String runtime = files + "/app_runtime";
        LOG_DIR = files + "/log";
        LWJGL_DIR = runtime + "/lwjgl";
        JAVA_PATH = runtime + "/java";
        JAVA_25_PATH = JAVA_PATH + "/jre25";
        JNA_PATH = runtime + "/jna";
        CACIOCAVALLO_8_DIR = runtime + "/caciocavallo";
        CACIOCAVALLO_17_DIR = runtime + "/caciocavallo17";
        PRIVATE_COMMON_DIR = files + "/.minecraft";
        CACHE_DIR = context.getCacheDir().getAbsolutePath() + "/fcl";
        for (String dir : new String[] {LOG_DIR, LWJGL_DIR, JAVA_PATH, JAVA_25_PATH, JNA_PATH,
                CACIOCAVALLO_8_DIR, CACIOCAVALLO_17_DIR, PRIVATE_COMMON_DIR, CACHE_DIR}) {
            new File(dir).mkdirs();
        }
    }
}
