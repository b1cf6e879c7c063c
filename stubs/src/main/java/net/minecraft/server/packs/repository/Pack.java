// Stand-in for net.minecraft.server.packs.repository.Pack (Minecraft 1.21.1): a pack found by a source, with its metadata read once.
package net.minecraft.server.packs.repository;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.pack.PackMetadataSection;
import net.minecraft.util.InclusiveRange;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Pack {
    private static final Logger LOGGER = LoggerFactory.getLogger("Pack");
    private final PackLocationInfo location;
    private final ResourcesSupplier resources;
    private final Metadata metadata;
    private final PackSelectionConfig selectionConfig;

    public Pack(PackLocationInfo location, ResourcesSupplier resources, Metadata metadata, PackSelectionConfig selectionConfig) {
        this.location = location;
        this.resources = resources;
        this.metadata = metadata;
        this.selectionConfig = selectionConfig;
    }

    /** Opens the pack once to read its "pack" metadata section; null (logged) when it has none or reading fails. */
    @Nullable
    public static Pack readMetaAndCreate(PackLocationInfo location, ResourcesSupplier resources, PackType type, PackSelectionConfig selection) {
        // Fixed here; the game takes the current pack format for the type from its version
        // constants.
        int current = type == PackType.CLIENT_RESOURCES ? 34 : 48;
        try (PackResources pack = resources.openPrimary(location)) {
            PackMetadataSection section = pack.getMetadataSection(PackMetadataSection.TYPE);
            if (section == null) {
                LOGGER.warn("Missing metadata in pack {}", location.id());
                return null;
            }
            InclusiveRange<Integer> range = section.supportedFormats()
                    .orElse(new InclusiveRange<>(section.packFormat(), section.packFormat()));
            return new Pack(location, resources, new Metadata(section.description(), PackCompatibility.forVersion(range, current)), selection);
        } catch (Exception e) {
            LOGGER.warn("Failed to read pack {} metadata", location.id(), e);
            return null;
        }
    }

    public PackLocationInfo location() {
        return location;
    }

    public String getId() {
        return location.id();
    }

    public Component getTitle() {
        return location.title();
    }

    public PackSelectionConfig selectionConfig() {
        return selectionConfig;
    }

    public PackResources open() {
        return resources.openFull(location, metadata);
    }

    public enum Position { TOP, BOTTOM }

    public interface ResourcesSupplier {
        PackResources openPrimary(PackLocationInfo location);

        PackResources openFull(PackLocationInfo location, Metadata metadata);
    }

    /**
     * The game's record also carries requested feature flags and overlay directories, which this
     * stub neither reads nor keeps.
     */
    public record Metadata(Component description, PackCompatibility compatibility) {
    }
}
