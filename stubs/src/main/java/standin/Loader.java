// Host-only part of the stand-in: loads mods as NeoForge does. It finds each mod by its META-INF/neoforge.mods.toml, scans
// the mod's classes, constructs the @Mod class with the mod bus and a container, registers every @EventBusSubscriber class
// for the running Dist on the bus its annotation names (NeoForge.EVENT_BUS unless Bus.MOD; each bus refuses the other's events), posts
// the registration, config and setup events, then prints what the mods registered.
package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.LayerDefinitions;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Runs the whole load inside the constructor on one thread with the dist fixed to CLIENT, posting
 * each lifecycle event once in one fixed sequence. Mods are visited in HashMap order rather than
 * sorted by the dependencies their mods.toml declares, as NeoForge sorts them. Every event is
 * posted during construction, so the public maps and lists are complete once the constructor
 * returns.
 */
public final class Loader {
    public static final String MODS_TOML = "META-INF/neoforge.mods.toml";

    public final MinecraftServer server;
    public final Minecraft client;
    public final IEventBus modBus;
    public final List<ModContainer> containers = new ArrayList<>();
    public final Map<String, Object> mods = new HashMap<>();
    public final Map<ResourceKey<?>, List<ItemStack>> tabContents = new HashMap<>();
    public final List<Pack> packs = new ArrayList<>();
    public final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();

    public Loader(Path gameDir) {
        // Always CLIENT here, where NeoForge takes the dist from the launch side, so a subscriber
        // limited to Dist.DEDICATED_SERVER is never registered.
        FMLEnvironment.dist = Dist.CLIENT;
        FMLPaths.setGameDir(gameDir);
        NetworkRegistry.clear();
        server = new MinecraftServer();
        ServerLifecycleHooks.setCurrentServer(server);
        ReloadableResourceManager resources = ResourceManager.fromClasspath(PackType.CLIENT_RESOURCES);
        client = new Minecraft(resources);
        modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();

        // Every class found beside a mods.toml is loaded by reflection here, whereas NeoForge
        // reads @Mod and @EventBusSubscriber from scan data without loading classes first.
        Map<String, List<Class<?>>> found = discover();
        ModList.setLoaded(found.keySet());
        for (var mod : found.entrySet()) {
            ModContainer container = new ModContainer(mod.getKey(), modBus);
            containers.add(container);
            for (Class<?> c : mod.getValue()) {
                Mod m = c.getAnnotation(Mod.class);
                if (m != null && m.value().equals(mod.getKey())) mods.put(mod.getKey(), construct(c, container));
            }
            for (Class<?> c : mod.getValue()) {
                EventBusSubscriber s = c.getAnnotation(EventBusSubscriber.class);
                if (s != null && s.modid().equals(mod.getKey()) && Arrays.asList(s.value()).contains(FMLEnvironment.dist)) subscribe(c, s.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS);
            }
        }

        for (var key : List.copyOf(BuiltInRegistries.REGISTRY.keySet())) {
            modBus.post(new RegisterEvent(ResourceKey.createRegistryKey(key)));
        }
        modBus.post(new RegisterPayloadHandlersEvent());
        for (PackType type : PackType.values()) {
            List<Pack> typePacks = new ArrayList<>();
            modBus.post(new AddPackFindersEvent(type)).getSources().forEach(source -> source.loadPacks(typePacks::add));
            packs.addAll(typePacks);
            if (type == PackType.CLIENT_RESOURCES && !typePacks.isEmpty()) {
                List<PackResources> stack = new ArrayList<>(List.of(new ClasspathPackResources(Loader.class.getClassLoader())));
                typePacks.forEach(pack -> stack.add(pack.open()));
                resources.reload(stack);
            }
        }
        for (ModContainer container : containers) {
            for (ModConfig config : container.getConfigs()) ConfigTracker.INSTANCE.loadConfig(config, FMLPaths.CONFIGDIR.get());
        }
        FMLCommonSetupEvent common = modBus.post(new FMLCommonSetupEvent());
        common.runEnqueuedWork();
        FMLClientSetupEvent clientSetup = modBus.post(new FMLClientSetupEvent());
        clientSetup.runEnqueuedWork();
        modBus.post(new RegisterKeyMappingsEvent(client.options));

        var layers = modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions());
        Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>(LayerDefinitions.createRoots());
        layers.getLayerDefinitions().forEach((loc, def) -> roots.put(loc, def.get()));
        EntityModelSet models = new EntityModelSet(roots);
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        EntityRenderDispatcher dispatcher = new EntityRenderDispatcher(models);
        dispatcher.onResourceManagerReload(resources);
        modBus.post(new EntityRenderersEvent.AddLayers(dispatcher.getRenderers(), dispatcher.getSkinMap(), dispatcher.createContext()));
        client.setEntityRendering(models, dispatcher);
        modBus.post(new RegisterShadersEvent(resources));

        // Each tab's contents are built once here, while NeoForge posts this event again whenever
        // it rebuilds the creative tabs.
        for (var tab : CreativeModeTabs.allTabKeys()) {
            tabContents.put(tab, modBus.post(new BuildCreativeModeTabContentsEvent(tab)).getEntries());
        }
        // Server and client commands are registered once here at load, while NeoForge posts these
        // events when a server loads its resources and when a client joins a world.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommandDispatcher()));
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
        report();
    }

    /** Each mod on the classpath with its classes, found from its neoforge.mods.toml. */
    private static Map<String, List<Class<?>>> discover() {
        Map<String, List<Class<?>>> out = new HashMap<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            for (URL url : java.util.Collections.list(loader.getResources(MODS_TOML))) {
                CommentedConfig toml;
                try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    toml = TomlFormat.instance().createParser().parse(reader);
                }
                List<Class<?>> classes = new ArrayList<>();
                for (String name : classNames(url)) {
                    try {
                        classes.add(Class.forName(name, false, loader));
                    } catch (ClassNotFoundException | LinkageError e) {
                        Out.line("skipped class " + name + ": " + e);
                    }
                }
                List<Config> modList = toml.get("mods");
                // All modIds listed in one mods.toml share the same class list, so a @Mod or
                // @EventBusSubscriber class is matched to its mod only by the id in its
                // annotation.
                for (Config mod : modList) out.put(mod.get("modId"), classes);
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("mod discovery failed", e);
        }
        return out;
    }

    /** The classes stored beside a mods.toml: in its jar or under its classes folder. */
    private static List<String> classNames(URL tomlUrl) throws IOException, URISyntaxException {
        List<String> names = new ArrayList<>();
        if (tomlUrl.getProtocol().equals("jar")) {
            try (var jar = ((JarURLConnection) tomlUrl.openConnection()).getJarFile()) {
                jar.stream().map(e -> e.getName()).filter(n -> n.endsWith(".class") && !n.endsWith("module-info.class"))
                        .forEach(n -> names.add(n.substring(0, n.length() - 6).replace('/', '.')));
            }
        } else {
            Path root = Paths.get(tomlUrl.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(p -> p.toString().endsWith(".class")).forEach(p -> {
                    String rel = root.relativize(p).toString();
                    names.add(rel.substring(0, rel.length() - 6).replace(java.io.File.separatorChar, '.'));
                });
            }
        }
        return names;
    }

    /** The mod's constructor may take the mod bus, its container and the Dist, in any order. */
    private Object construct(Class<?> modClass, ModContainer container) {
        for (Constructor<?> ctor : modClass.getConstructors()) {
            Object[] args = new Object[ctor.getParameterCount()];
            boolean ok = true;
            for (int i = 0; i < args.length; i++) {
                Class<?> p = ctor.getParameterTypes()[i];
                if (p == IEventBus.class) args[i] = modBus;
                else if (p == ModContainer.class) args[i] = container;
                else if (p == Dist.class) args[i] = FMLEnvironment.dist;
                else ok = false;
            }
            if (!ok) continue;
            try {
                return ctor.newInstance(args);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("constructing " + modClass.getName() + " failed", e.getCause() != null ? e.getCause() : e);
            }
        }
        throw new IllegalStateException(modClass.getName() + " has no constructor the loader can call");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void subscribe(Class<?> c, IEventBus bus) {
        for (Method m : c.getDeclaredMethods()) {
            SubscribeEvent s = m.getAnnotation(SubscribeEvent.class);
            if (s == null) continue;
            if (!Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                throw new IllegalStateException("@SubscribeEvent method " + c.getName() + "." + m.getName() + " must be static and take one event");
            }
            Class<? extends Event> type = (Class<? extends Event>) m.getParameterTypes()[0];
            m.setAccessible(true);
            Consumer listener = event -> {
                try {
                    m.invoke(null, event);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException r) throw r;
                    if (e.getCause() instanceof Error err) throw err;
                    throw new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            };
            bus.addListener(s.priority(), s.receiveCanceled(), type, listener);
        }
    }

    private void report() {
        for (ModContainer container : containers) {
            String ns = container.getModId();
            Out.line("loaded mod " + ns);
            for (var e : BuiltInRegistries.ITEM.entrySet()) {
                if (!e.getKey().location().getNamespace().equals(ns)) continue;
                Item item = e.getValue();
                Out.line("  item " + e.getKey().location() + ", stacks to " + item.getDefaultMaxStackSize());
            }
            tabContents.forEach((tab, entries) -> entries.stream()
                    .filter(st -> BuiltInRegistries.ITEM.getKey(st.getItem()).getNamespace().equals(ns))
                    .forEach(st -> Out.line("  creative tab " + tab.location() + ": " + BuiltInRegistries.ITEM.getKey(st.getItem()))));
            reportRegistry(BuiltInRegistries.ENTITY_TYPE, "entity type", ns);
            reportRegistry(BuiltInRegistries.SOUND_EVENT, "sound event", ns);
            for (var p : NetworkRegistry.entries()) {
                if (p.type().id().getNamespace().equals(ns)) Out.line("  payload " + p.type().id() + " " + p.direction());
            }
            for (KeyMapping k : client.options.keyMappings) {
                if (k.getName().startsWith("key." + ns + ".")) Out.line("  key mapping " + k.getName() + " = " + k.getKey().getName());
            }
            for (CommandNode<CommandSourceStack> node : server.getCommandDispatcher().getRoot().getChildren()) {
                Out.line("  server command /" + node.getName());
            }
            for (CommandNode<CommandSourceStack> node : clientCommands.getRoot().getChildren()) {
                Out.line("  client command /" + node.getName());
            }
        }
        for (Pack pack : packs) Out.line("pack added " + pack.getId());
        if (packs.isEmpty()) Out.line("no packs added by mods");
        for (ModContainer container : containers) {
            for (ModConfig config : container.getConfigs()) Out.line("config " + FMLPaths.CONFIGDIR.get().resolve(config.getFileName()) + " loaded");
        }
    }

    private static <T> void reportRegistry(Registry<T> registry, String what, String ns) {
        for (ResourceLocation id : registry.keySet()) if (id.getNamespace().equals(ns)) Out.line("  " + what + " " + id);
    }
}
