// Host-only part of the stand-in (H2): the bottom pack of the resource manager, serving <assets|data>/<ns>/<path> from the classpath.
package standin;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.Stream;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.IoSupplier;

/**
 * The pack keeps the id "vanilla", but unlike Minecraft's vanilla pack, whose namespaces are a
 * fixed list, getNamespaces here reports every namespace folder found under assets or data in any
 * classpath root.
 */
public final class ClasspathPackResources implements PackResources {
    private final ClassLoader loader;
    private final PackLocationInfo location =
            new PackLocationInfo("vanilla", Component.literal("Default"), PackSource.BUILT_IN, Optional.empty());

    public ClasspathPackResources(ClassLoader loader) {
        this.loader = loader;
    }

    private IoSupplier<InputStream> open(String name) {
        if (loader.getResource(name) == null) return null;
        return () -> {
            InputStream in = loader.getResourceAsStream(name);
            if (in == null) throw new FileNotFoundException(name);
            return in;
        };
    }

    @Override
    public IoSupplier<InputStream> getRootResource(String... elements) {
        return open(String.join("/", elements));
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation location) {
        return open(type.getDirectory() + "/" + location.getNamespace() + "/" + location.getPath());
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        String base = type.getDirectory() + "/" + namespace + "/";
        eachRoot(base + path, dir -> {
            try (Stream<Path> files = Files.walk(dir)) {
                files.filter(Files::isRegularFile).forEach(file -> {
                    ResourceLocation id = ResourceLocation.tryBuild(namespace, path + "/" + dir.relativize(file).toString().replace('\\', '/'));
                    if (id != null) output.accept(id, () -> Files.newInputStream(file));
                });
            }
        });
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> namespaces = new TreeSet<>();
        eachRoot(type.getDirectory(), dir -> {
            try (Stream<Path> children = Files.list(dir)) {
                children.filter(Files::isDirectory).forEach(d -> namespaces.add(d.getFileName().toString().replace("/", "")));
            }
        });
        return namespaces;
    }

    /** No pack.mcmeta is parsed for the classpath pack. */
    @Override
    public <T> T getMetadataSection(MetadataSectionSerializer<T> serializer) {
        return null;
    }

    @Override
    public PackLocationInfo location() {
        return location;
    }

    @Override
    public void close() {
    }

    private interface DirVisitor {
        void visit(Path dir) throws IOException;
    }

    // Visits the directory {@code name} in every classpath root that has it (plain directories and jars).
    private void eachRoot(String name, DirVisitor visitor) {
        try {
            Enumeration<URL> urls = loader.getResources(name);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                URI uri = url.toURI();
                if ("jar".equals(uri.getScheme())) {
                    FileSystem fs;
                    try {
                        fs = FileSystems.newFileSystem(uri, Map.of());
                    } catch (FileSystemAlreadyExistsException e) {
                        fs = FileSystems.getFileSystem(uri);
                    }
                    visitor.visit(fs.getPath(name));
                } else if ("file".equals(uri.getScheme())) {
                    visitor.visit(Path.of(uri));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot list classpath resources under " + name, e);
        }
    }
}
