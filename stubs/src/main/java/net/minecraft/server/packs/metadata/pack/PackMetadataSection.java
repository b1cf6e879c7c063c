// Stand-in for net.minecraft.server.packs.metadata.pack.PackMetadataSection (Minecraft 1.21.1): the "pack" metadata section (description, format).
package net.minecraft.server.packs.metadata.pack;

import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.metadata.MetadataSectionType;
import net.minecraft.util.InclusiveRange;

public record PackMetadataSection(Component description, int packFormat, Optional<InclusiveRange<Integer>> supportedFormats) {
    /**
     * Only names the section; the game's type also decodes it.
     */
    public static final MetadataSectionType<PackMetadataSection> TYPE = () -> "pack";
}
