// Stand-in for the launcher framework's ModpackHelper, written from its callers in this app:
// reads a Modrinth pack's manifest and an installed pack's modpack.cfg, and builds the install
// and update tasks. The game itself is not rebuilt: a task copies the pack's overrides/ into the
// run directory (stage "fcl.modpack"), then writes versions/<name>/<name>.json, an empty jar if
// there is none, and modpack.cfg with the pack's version (stage "fcl.game").
package com.renlalin.fcl.game;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.renlalin.fcl.setting.Profile;
import com.renlalin.fclcore.event.EventBus;
import com.renlalin.fclcore.task.FetchTask;
import com.renlalin.fclcore.task.FetchTask.SpeedEvent;
import com.renlalin.fclcore.task.Task;
import com.renlalin.fclcore.task.TaskListener;
import com.renlalin.fclcore.util.Logging;
import com.renlalin.fclcore.util.io.CompressingUtils;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

public final class ModpackHelper {
    private static final Gson GSON = new Gson();
    private static final String OVERRIDES = "overrides/";

    private ModpackHelper() {}

    /** The pack's modrinth.index.json. */
    public static ModpackManifest readModpackManifest(Path pack, Charset encoding) throws IOException {
        try (ZipFile zip = new ZipFile(pack.toFile(), encoding)) {
            ZipEntry entry = zip.getEntry("modrinth.index.json");
            // Only a Modrinth pack is accepted in this stub, unlike the framework's ModpackHelper,
            // which tries each pack format it supports in turn before it gives up.
            if (entry == null) throw new IOException("Not a Modrinth pack: " + pack);
            try (Reader in = new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8)) {
                return GSON.fromJson(in, ModpackManifest.class);
            }
        }
    }

    /** An installed pack's modpack.cfg; throws when it is missing or unreadable. */
    public static ModpackConfiguration readModpackConfiguration(File file) throws IOException {
        String text = Files.readString(file.toPath());
        ModpackConfiguration config = GSON.fromJson(text, ModpackConfiguration.class);
        if (config == null || config.version == null) throw new IOException("No pack version in " + file);
        return config;
    }

    public static Task<?> getInstallTask(Profile profile, File pack, String name,
                                         ModpackManifest manifest) {
        return packTask(profile, pack, null, name, manifest, false);
    }

    /** Like the install task, after copying versions/<name> to backup/<name>-<timestamp>. */
    public static Task<?> getUpdateTask(Profile profile, File pack, Charset encoding, String name,
                                        ModpackConfiguration oldConfig) {
        Logging.log("Updating " + name + " from pack version " + oldConfig.getVersion());
        return packTask(profile, pack, encoding, name, null, true);
    }

    /** The parts of modrinth.index.json used here. */
    public static final class ModpackManifest {
        private String name;
        private String versionId;
        private Map<String, String> dependencies;

        public String getName() { return name; }

        public String getVersion() { return versionId; }

        /** The Minecraft version the pack needs. */
        public String getGameVersion() {
            return dependencies == null ? null : dependencies.get("minecraft");
        }
    }

    /** What modpack.cfg holds. */
    public static final class ModpackConfiguration {
        private final String version;

        ModpackConfiguration(String version) { this.version = version; }

        public String getVersion() { return version; }
    }

    /** A stage the listener sees: announced with its item count as "total", then counted per item. */
    private static final class Stage extends Task<Void> {
        private final TaskListener listener;

        Stage(String name, int total, TaskListener listener) {
            super(name);
            this.listener = listener;
            getProperties().put("total", total);
            listener.onReady(this);
            listener.onPropertiesUpdate(this);
        }

        void itemDone() { listener.onPropertiesUpdate(new CountTask(getStage())); }

        @Override
        protected void execute(TaskListener listener) {}
    }

    private static Task<?> packTask(Profile profile, File pack, Charset encoding, String name,
                                    ModpackManifest manifest, boolean backupFirst) {
        return new Task<Void>(null) {
            @Override
            protected void execute(TaskListener listener) throws Exception {
                install(profile, pack, encoding, name, manifest, backupFirst, listener);
            }
        };
    }

    private static void install(Profile profile, File pack, Charset encoding, String name,
                                ModpackManifest manifest, boolean backupFirst, TaskListener listener)
            throws IOException {
        GameRepository repository = profile.getRepository();
        File versionDir = repository.getVersionRoot(name);
        if (encoding == null) encoding = CompressingUtils.findSuitableEncoding(pack.toPath());
        if (manifest == null) manifest = readModpackManifest(pack.toPath(), encoding);
        if (backupFirst && versionDir.isDirectory()) {
            String backup = "backup/" + name + "-" + System.currentTimeMillis();
            copyTree(versionDir.toPath(), repository.getBaseDirectory().toPath().resolve(backup));
        }

        File runDir = repository.getRunDirectory(name);
        EventBus.Channel<SpeedEvent> speed = FetchTask.speedEvent.channel(SpeedEvent.class);
        try (ZipFile zip = new ZipFile(pack, encoding)) {
            // Only the files under overrides/ are taken from the pack; the files list in
            // modrinth.index.json is ignored in this stub, unlike the framework's Modrinth
            // install, which downloads each file it names.
            List<? extends ZipEntry> files = zip.stream()
                    .filter(e -> !e.isDirectory() && e.getName().startsWith(OVERRIDES))
                    .collect(Collectors.toList());
            Stage stage = new Stage("fcl.modpack", files.size(), listener);
            for (ZipEntry entry : files) {
                File target = new File(runDir, entry.getName().substring(OVERRIDES.length()));
                if (!target.getCanonicalPath().startsWith(runDir.getCanonicalPath() + File.separator))
                    throw new IOException("Pack entry outside the game directory: " + entry.getName());
                target.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry)) {
                    speed.fire(new SpeedEvent(Files.copy(in, target.toPath(), REPLACE_EXISTING)));
                }
                stage.itemDone();
            }
        }

        Stage stage = new Stage("fcl.game", 3, listener);
        versionDir.mkdirs();
        JsonObject json = new JsonObject();
        json.addProperty("id", name);
        json.addProperty("gameVersion", manifest.getGameVersion());
        Files.writeString(new File(versionDir, name + ".json").toPath(), json.toString());
        stage.itemDone();
        File jar = repository.getVersionJar(name);
        if (!jar.exists()) writeEmptyJar(jar);
        stage.itemDone();
        Files.writeString(repository.getModpackConfiguration(name).toPath(),
                GSON.toJson(new ModpackConfiguration(manifest.getVersion())));
        stage.itemDone();

        repository.refreshVersions();
        Logging.log("Installed " + name + " from pack version " + manifest.getVersion());
    }

    private static void writeEmptyJar(File jar) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        new JarOutputStream(new FileOutputStream(jar), manifest).close();
    }

    private static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) Files.createDirectories(target);
                else Files.copy(path, target);
            }
        }
    }
}
