// Stand-in for net.neoforged.fml.config.ConfigTracker (FML, NeoForge 21.1): writes, loads and watches the mods' config files.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.core.io.ParsingMode;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.neoforged.fml.event.config.ModConfigEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();
    private static final Logger LOGGER = LoggerFactory.getLogger("ConfigTracker");
    private final List<ModConfig> configs = new CopyOnWriteArrayList<>();
    private final List<Loaded> loaded = new CopyOnWriteArrayList<>();

    private ConfigTracker() {
    }

    public void trackConfig(ModConfig config) {
        configs.add(config);
    }

    /**
     * Host: opens {@code dir/<file name>}. An absent file is written from the spec (defaults and comments); an
     * incorrect one is corrected and saved. Then the spec gets the config and {@link ModConfigEvent.Loading} is
     * posted on the owning mod's bus. A config already loaded is left alone.
     */
    public void loadConfig(ModConfig config, Path dir) {
        if (loaded.stream().anyMatch(l -> l.modConfig == config)) return;
        Path file = dir.resolve(config.getFileName());
        try {
            Files.createDirectories(file.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        boolean existed = Files.exists(file);
        CommentedFileConfig data = CommentedFileConfig.builder(file, TomlFormat.instance())
                .sync().preserveInsertionOrder().writingMode(WritingMode.REPLACE).build();
        Loaded entry = new Loaded(config, data, file);
        entry.readAndCorrect(existed ? "is not correct, correcting" : "created from the spec");
        config.data = data;
        loaded.add(entry);
        config.getSpec().acceptConfig(entry);
        config.getContainer().getEventBus().post(new ModConfigEvent.Loading(config));
    }

    /**
     * Host: stands in for the file watcher. Each loaded config whose file changed on disk since it was last read
     * or saved is read again (and corrected when needed), given back to its spec, and
     * {@link ModConfigEvent.Reloading} is posted. A changed file that does not parse is logged and its config keeps the
     * values it had, until the file changes again. Returns how many configs were reloaded.
     */
    public int checkForChanges() {
        int reloaded = 0;
        for (Loaded entry : loaded) {
            if (!Files.exists(entry.file) || Arrays.equals(entry.lastSeen, entry.bytes())) continue;
            try {
                TomlFormat.instance().createParser().parse(entry.file, FileNotFoundAction.READ_NOTHING); // before data is touched
            } catch (ParsingException e) {
                LOGGER.error("Failed to reload configuration file {}: {}", entry.file, e.getMessage());
                entry.lastSeen = entry.bytes();
                continue;
            }
            entry.readAndCorrect("changed on disk and is not correct, correcting");
            entry.modConfig.getSpec().acceptConfig(entry);
            entry.modConfig.getContainer().getEventBus().post(new ModConfigEvent.Reloading(entry.modConfig));
            reloaded++;
        }
        return reloaded;
    }

    private static final class Loaded implements IConfigSpec.ILoadedConfig {
        final ModConfig modConfig;
        final CommentedFileConfig data;
        final Path file;
        byte[] lastSeen = new byte[0];

        Loaded(ModConfig modConfig, CommentedFileConfig data, Path file) {
            this.modConfig = modConfig;
            this.data = data;
            this.file = file;
        }

        void readAndCorrect(String why) {
            // A fresh parser each time, as each FML (re)load opens the file anew: night-config's parser, when reused
            // (data.load()), carries the file's trailing comment into the first comment of the next parse.
            TomlFormat.instance().createParser().parse(file, data, ParsingMode.REPLACE, FileNotFoundAction.READ_NOTHING);
            IConfigSpec spec = modConfig.getSpec();
            if (!spec.isCorrect(data)) {
                LOGGER.info("Configuration file {} {}", file, why);
                spec.correct(data);
                data.save();
            }
            lastSeen = bytes();
        }

        byte[] bytes() {
            try {
                return Files.readAllBytes(file);
            } catch (IOException e) {
                return new byte[0];
            }
        }

        @Override
        public CommentedConfig config() {
            return data;
        }

        @Override
        public void save() {
            data.save();
            lastSeen = bytes();
        }
    }
}
