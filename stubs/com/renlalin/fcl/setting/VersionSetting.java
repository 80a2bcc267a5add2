// Stand-in for the launcher framework's VersionSetting, written from its callers in this app:
// one version's launch settings, kept as JSON in versions/<id>/fclversion.cfg; every setter
// saves the file, so the next load reads the same values.
package com.renlalin.fcl.setting;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class VersionSetting {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private transient File file;
    private String serverIp = "";
    private boolean notCheckVulkan;
    private String driver = "Turnip";
    private boolean vkDriverSystem;
    private String graphicsBackend = "default";
    private String renderer = "";
    private boolean autoMemory = true;
    private int maxMemory = 2048;
    private String javaArgs = "";

    /** Reads the setting from file, or starts from the defaults when there is none yet. */
    public static VersionSetting load(File file) throws IOException {
        VersionSetting setting = file.isFile()
                ? GSON.fromJson(Files.readString(file.toPath()), VersionSetting.class) : null;
        if (setting == null) setting = new VersionSetting();
        setting.file = file;
        return setting;
    }

    private void save() {
        try {
            Files.writeString(file.toPath(), GSON.toJson(this), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getServerIp() { return serverIp; }
    public void setServerIp(String value) { serverIp = value; save(); }

    public void setNotCheckVulkan(boolean value) { notCheckVulkan = value; save(); }

    public String getDriver() { return driver; }

    public boolean isVKDriverSystem() { return vkDriverSystem; }

    public String getGraphicsBackend() { return graphicsBackend; }
    public void setGraphicsBackend(String value) { graphicsBackend = value; save(); }

    public String getRenderer() { return renderer; }
    public void setRenderer(String value) { renderer = value; save(); }

    public boolean isAutoMemory() { return autoMemory; }
    public void setAutoMemory(boolean value) { autoMemory = value; save(); }

    public int getMaxMemory() { return maxMemory; }
    public void setMaxMemory(int value) { maxMemory = value; save(); }

    public String getJavaArgs() { return javaArgs; }
    public void setJavaArgs(String value) { javaArgs = value; save(); }
}
