/*
 * Serves a resource pack whose entries come from EncryptedResources, named as
 * directory/namespace/path strings. Lookups and listings match those names as plain strings, then
 * return suppliers that open the entry stream only when invoked. Namespaces are parsed out of the
 * names, and pack metadata is built in code. ProtectedPackSupplier creates the instances.
 */
package com.elmenix.ac130.core;

import com.elmenix.ac130.AC130Mod;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.metadata.pack.PackMetadataSection;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;

/**
 * A programmatic PackResources that exposes the protected assets.
 *
 * Every resource comes out of {@link EncryptedResources} and is opened on
 * demand.
 */
public final class ProtectedPackResources implements PackResources {
    /** Namespace the pack answers for. */
    public static final String NAMESPACE = "ac130_protected";

    /**
     * Pack format reported in the metadata built by getMetadataSection.
     */
    private static final int PACK_FORMAT = 34;

    private final PackLocationInfo locationInfo;

    public ProtectedPackResources(PackLocationInfo locationInfo) {
        this.locationInfo = locationInfo;
    }

    @Nullable
    @Override
    public IoSupplier<InputStream> getRootResource(String... elements) {
        // The pack exposes no root files.
        return null;
    }

    @Nullable
    @Override
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation location) {
        String entryName = resourcePath(type, location);
        // An absent entry returns null, which the resource manager takes as "not in this pack".
        if (!EncryptedResources.containsEntry(entryName)) {
            return null;
        }
        // The stream opens only when the supplier is called. If the entry cannot be opened then,
        // FileNotFoundException is thrown.
        return () -> {
            InputStream stream = EncryptedResources.openEntry(entryName);
            if (stream == null) {
                throw new FileNotFoundException(entryName);
            }
            return stream;
        };
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        String directory = type.getDirectory();
        String prefix = directory + "/" + namespace + "/" + path;
        for (String entry : EncryptedResources.entryNames()) {
            if (!entry.startsWith(prefix)) {
                continue;
            }
            // Reconstruct the resource location from the entry path.
            String relative = entry.substring((directory + "/" + namespace + "/").length());
            // tryBuild returns null for paths with characters invalid in a resource location, and
            // those entries are skipped.
            ResourceLocation location = ResourceLocation.tryBuild(namespace, relative);
            if (location == null) {
                continue;
            }
            output.accept(location, () -> {
                InputStream stream = EncryptedResources.openEntry(entry);
                if (stream == null) {
                    throw new FileNotFoundException(entry);
                }
                return stream;
            });
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        String directory = type.getDirectory() + "/";
        Set<String> namespaces = new HashSet<>();
        for (String entry : EncryptedResources.entryNames()) {
            if (!entry.startsWith(directory)) {
                continue;
            }
            // The namespace is the text between the directory slash and the next slash.
            // "assets/ac130/a.png" yields "ac130"; an entry with no further slash yields nothing.
            int slash = entry.indexOf('/', directory.length());
            if (slash > 0) {
                namespaces.add(entry.substring(directory.length(), slash));
            }
        }
        return namespaces;
    }

    @Nullable
    @Override
    public <T> T getMetadataSection(MetadataSectionSerializer<T> serializer) {
        // Only the pack metadata section is answered; any other section name gets null.
        if (PackMetadataSection.TYPE.getMetadataSectionName().equals(serializer.getMetadataSectionName())) {
            T metadata = (T) new PackMetadataSection(
                    Component.literal("AC-130 protected assets"),
                    PACK_FORMAT,
                    Optional.empty());
            return metadata;
        }
        return null;
    }

    @Override
    public PackLocationInfo location() {
        return this.locationInfo;
    }

    @Override
    public void close() {
        // Nothing to release. The opened streams are owned by the caller.
    }

    private static String resourcePath(PackType type, ResourceLocation location) {
        return type.getDirectory() + "/" + location.getNamespace() + "/" + location.getPath();
    }

    static void log(String message) {
        AC130Mod.LOGGER.info("[AC130] {}", message);
    }

    /**
     * Supplier that opens a ProtectedPackResources instance.
     */
    public record ProtectedPackSupplier(PackLocationInfo locationInfo) implements Pack.ResourcesSupplier {
        /**
         * Both open methods build a fresh instance from the passed info; the metadata argument is
         * not read.
         */
        @Override
        public PackResources openPrimary(PackLocationInfo info) {
            return new ProtectedPackResources(info);
        }

        @Override
        public PackResources openFull(PackLocationInfo info, Pack.Metadata metadata) {
            return new ProtectedPackResources(info);
        }

        public PackLocationInfo location() {
            return this.locationInfo;
        }
    }
}
