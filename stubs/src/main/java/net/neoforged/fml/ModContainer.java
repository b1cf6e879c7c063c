// Stand-in for net.neoforged.fml.ModContainer (FML, NeoForge 21.1): one loaded mod with its bus and registered configs.
package net.neoforged.fml;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

/**
 * A concrete class here, unlike FML's abstract ModContainer; the host builds one from a mod id and
 * a bus.
 */
public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final Map<ModConfig.Type, ModConfig> configs = new EnumMap<>(ModConfig.Type.class);

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public String getModId() {
        return modId;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    /** Registers a config file {@code <modid>-<type>.toml} for this mod. */
    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        registerConfig(type, spec, modId + "-" + type.extension() + ".toml");
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
        if (configs.containsKey(type)) throw new IllegalStateException("Mod " + modId + " already registered a " + type + " config");
        ModConfig config = new ModConfig(type, spec, this, fileName);
        configs.put(type, config);
        ConfigTracker.INSTANCE.trackConfig(config);
    }

    /** Host: this mod's registered configs. */
    public List<ModConfig> getConfigs() {
        return List.copyOf(configs.values());
    }
}
