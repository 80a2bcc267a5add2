// Stand-in for the launcher framework's RuntimeUtils, written from its callers in this app:
// each bundled runtime is an asset folder holding a `version` file; isLatest compares that file
// with the installed copy, and the install methods copy the asset folder into place.
package com.renlalin.fcl.util;

import android.content.Context;
import android.content.res.AssetManager;
import com.renlalin.fclauncher.utils.FCLPath;
import com.renlalin.fclcore.util.Logging;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class RuntimeUtils {
    private RuntimeUtils() {}

    /** True when <dir>/version equals the `version` file of the asset folder "/assets/<path>". */
    public static boolean isLatest(String dir, String srcDir) throws IOException {
        File installed = new File(dir, "version");
        if (!installed.isFile()) return false;
        String asset = srcDir.replaceFirst("^/assets/", "");
        String bundled;
        try (InputStream in = FCLPath.CONTEXT.getAssets().open(asset + "/version")) {
            bundled = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        return bundled.trim().equals(Files.readString(installed.toPath()).trim());
    }

    /** Replaces dir with a copy of the asset folder srcDir. */
    public static void install(Context context, String dir, String srcDir) throws IOException {
        File target = new File(dir);
        delete(target);
        copyAssets(context.getAssets(), srcDir, target);
        Logging.log("Installed runtime " + srcDir + " into " + dir);
    }

    public static void installJna(Context context, String dir, String srcDir) throws IOException {
        install(context, dir, srcDir);
    }

    public static void installJava(Context context, String dir, String srcDir) throws IOException {
        install(context, dir, srcDir);
    }

    private static void copyAssets(AssetManager assets, String path, File target) throws IOException {
        String[] children = assets.list(path);
        if (children == null || children.length == 0) {
            target.getParentFile().mkdirs();
            try (InputStream in = assets.open(path)) {
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return;
        }
        target.mkdirs();
        for (String child : children) copyAssets(assets, path + "/" + child, new File(target, child));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }
}
