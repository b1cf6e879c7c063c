// Host-only part of the stand-in: the host's own driving. It loads the mod as NeoForge does (see Loader), runs a dedicated
// server and a client in one JVM, and takes the typed actions of the start (one a line, see act) and the tests.
package standin;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class Host {
    public final Path runDir;
    public final MinecraftServer server;
    public final Minecraft client;
    public final Loader loader;
    private ServerPlayer serverPlayer;
    private double mouseX;
    private double mouseY;
    private double turnX;
    private double turnY;

    public Host(Path runDir) {
        this.runDir = runDir;
        this.loader = new Loader(runDir);
        this.server = loader.server;
        this.client = loader.client;
    }

    /** The local player's server side, or null before join. */
    public ServerPlayer serverPlayer() { return serverPlayer; }

    /** Runs every action of a script, one a line; '#' starts a comment. */
    public void run(String... lines) {
        for (String line : lines) act(line);
    }

    public void act(String line) {
        int hash = line.indexOf('#');
        String text = (hash >= 0 ? line.substring(0, hash) : line).trim();
        if (text.isEmpty()) return;
        if (text.startsWith("/")) {
            chat(text.substring(1));
            return;
        }
        String[] a = text.split("\\s+");
        try {
            switch (a[0].toLowerCase(Locale.ROOT)) {
                case "join" -> join(a.length > 1 ? a[1] : "Dev");
                case "leave" -> leave();
                case "op" -> op(Integer.parseInt(a[1]));
                // Only the server player changes mode here, and the client player is not told; the
                // vanilla server also sends the new game mode to the client.
                case "gamemode" -> serverPlayer.setCreative(a[1].equalsIgnoreCase("creative"));
                case "console" -> {
                    String cmd = text.substring("console".length()).trim();
                    server.execute(() -> server.runCommand(server.createCommandSourceStack(), cmd));
                }
                case "use" -> key("use", null);
                case "key" -> key(a[1], a.length > 2 ? a[2] : null);
                case "mouse" -> mouse(Double.parseDouble(a[1]), Double.parseDouble(a[2]));
                case "scroll" -> scroll(Double.parseDouble(a[1]));
                case "click" -> click(Double.parseDouble(a[1]), Double.parseDouble(a[2]), a.length > 2 && a[a.length - 1].equals("right"));
                case "press" -> press(a[1]);
                case "type" -> type(text.substring("type".length()).trim());
                case "summon" -> summon(a[1], Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]),
                        a.length > 5 ? a[5] : "Alex");
                case "setblock" -> setblock(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]), a[4]);
                case "weather" -> weather(a[1]);
                case "biome" -> biome(a[1]);
                case "kill" -> kill();
                case "tick" -> tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
                case "hud" -> hud();
                case "frame" -> frame();
                default -> Out.line("unknown action: " + text);
            }
        } catch (RuntimeException e) {
            Out.line("action failed: " + text + " (" + e + ")");
        }
    }

    // ---- session ----

    public void join(String name) {
        if (serverPlayer != null) {
            Out.line("already joined");
            return;
        }
        ServerLevel level = server.overworld();
        ServerPlayer sp = new ServerPlayer(server, level, name);
        // The new player stands at x 0.5, z 0.5 on top of the motion-blocking height there, not at
        // the world spawn point a vanilla login uses.
        sp.setPos(0.5, level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, 0, 0), 0.5);
        // Hotbar slot 0 starts with one ac130:elmenix_beacon, an item a vanilla login never hands
        // out.
        sp.getInventory().items.set(0, new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("ac130:elmenix_beacon")), 1));
        ClientLevel clientLevel = new ClientLevel(server.registryAccess());
        LocalPlayer player = new LocalPlayer(clientLevel, name);
        player.setId(sp.getId());
        player.setUUID(sp.getUUID());
        player.setPos(sp.getX(), sp.getY(), sp.getZ());
        ClientPacketListener connection = new ClientPacketListener(client, sp);
        client.startSession(clientLevel, player, connection);
        serverPlayer = sp;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player));
        server.placeNewPlayer(sp);
    }

    public void leave() {
        if (serverPlayer == null) return;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(client.player));
        client.clearSession();
        server.removePlayer(serverPlayer);
        serverPlayer = null;
    }

    public void op(int level) {
        serverPlayer.setPermissionLevel(level);
        client.player.setPermissionLevel(level);
        Out.line(serverPlayer.getScoreboardName() + " permission level " + level);
    }

    /** Chat input: the client's own commands first, the rest goes to the server as the player, as NeoForge does. */
    public void chat(String command) {
        String first = command.split("\\s+")[0];
        LocalPlayer player = client.player;
        boolean clientSide = loader.clientCommands.getRoot().getChild(first) != null;
        if (clientSide) {
            CommandSourceStack source = new CommandSourceStack(player, player.getPermissionLevel(), player.getScoreboardName(), null);
            try {
                loader.clientCommands.execute(command, source);
            } catch (CommandSyntaxException e) {
                source.sendFailure(Component.literal(e.getMessage()));
            }
        } else {
            ServerPlayer sp = serverPlayer;
            server.execute(() -> server.runCommand(server.createCommandSourceStack(sp), command));
        }
    }

    // ---- input ----

    private static final Map<String, String> KEY_NAMES = Map.of("toggle", "key.ac130.toggle", "thermal", "key.ac130.thermal",
            "hostiles", "key.ac130.hostiles", "reload", "key.ac130.reload", "attack", "key.attack", "use", "key.use");

    /** A mapping's key pressed and released (no state), held (down) or let go (up). */
    public void key(String name, String state) {
        KeyMapping mapping = KeyMapping.byName(KEY_NAMES.getOrDefault(name, name));
        if (mapping == null) {
            Out.line("no key mapping " + name);
            return;
        }
        InputConstants.Key key = mapping.getKey();
        if (state == null || state.equals("down")) {
            KeyMapping.set(key, true);
            KeyMapping.click(key);
        }
        if (state == null || state.equals("up")) KeyMapping.set(key, false);
    }

    /** Mouse movement turns the player when no screen is open: gathered, then applied before the next frame (what the real mouse handler does). */
    public void mouse(double dx, double dy) {
        if (client.screen != null) {
            client.screenMouseX = mouseX += dx;
            client.screenMouseY = mouseY += dy;
        } else if (client.player != null) {
            turnX += dx;
            turnY += dy;
        }
    }

    /** MouseHandler.turnPlayer: the gathered movement turns the player after the ticks, just before the frame is drawn. */
    private void turnPlayer() {
        // The gathered sums are passed to turn as they are, whereas the vanilla MouseHandler
        // scales them by the mouse sensitivity option and can invert Y.
        if (client.player != null && client.screen == null) client.player.turn(turnX, turnY);
        turnX = 0;
        turnY = 0;
    }

    public void scroll(double dy) {
        if (client.screen != null) {
            client.screen.mouseScrolled(mouseX, mouseY, 0, dy);
        } else if (client.player != null) {
            var event = NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(0, dy, mouseX, mouseY));
            if (!event.isCanceled() && dy != 0) {
                var inv = client.player.getInventory();
                inv.selected = Math.floorMod(inv.selected - (int) Math.signum(dy), 9);
            }
        }
    }

    public void click(double x, double y, boolean right) {
        client.screenMouseX = mouseX = x;
        client.screenMouseY = mouseY = y;
        // Only mouseClicked reaches the screen, with no mouseReleased after it, while a real click
        // sends both.
        if (client.screen != null) client.screen.mouseClicked(x, y, right ? 1 : 0);
        else key(right ? "use" : "attack", null);
    }

    public void press(String keyName) {
        int code = glfwKey(keyName);
        if (client.screen != null) {
            client.screen.keyPressed(code, 0, 0);
            return;
        }
        // Press and release happen in this one call, so by the next tick isDown already reads
        // false and only the queued click shows the press; a real key stays down between its two
        // GLFW events.
        InputConstants.Key key = InputConstants.Type.KEYSYM.getOrCreate(code);
        KeyMapping.set(key, true);
        KeyMapping.click(key);
        KeyMapping.set(key, false);
    }

    public void type(String text) {
        if (client.screen == null) return;
        for (char c : text.toCharArray()) client.screen.charTyped(c, 0);
    }

    static int glfwKey(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return switch (n) {
            case "escape", "esc" -> GLFW.GLFW_KEY_ESCAPE;
            case "enter" -> GLFW.GLFW_KEY_ENTER;
            case "space" -> GLFW.GLFW_KEY_SPACE;
            case "backspace" -> GLFW.GLFW_KEY_BACKSPACE;
            case "tab" -> GLFW.GLFW_KEY_TAB;
            default -> {
                if (n.length() == 1 && Character.isLetterOrDigit(n.charAt(0))) yield Character.toUpperCase(n.charAt(0));
                throw new IllegalArgumentException("unknown key " + name);
            }
        };
    }

    // ---- world ----

    public Entity summon(String type, double x, double y, double z, String name) {
        ServerLevel level = server.overworld();
        Entity e;
        if (type.equals("player")) {
            ServerPlayer other = new ServerPlayer(server, level, name);
            other.setPos(x, y, z);
            server.placeNewPlayer(other);
            return other;
        }
        EntityType<?> entityType = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(type));
        if (entityType == null || (e = entityType.create(level)) == null) throw new IllegalArgumentException("can't summon " + type);
        e.setPos(x, y, z);
        level.addFreshEntity(e);
        return e;
    }

    /** The local player is killed, as /kill does (generic_kill damage; creative players are spared by the stand-in's damage rule). */
    public void kill() {
        var type = server.registryAccess().registryOrThrow(net.minecraft.core.registries.Registries.DAMAGE_TYPE)
                .getHolderOrThrow(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE,
                        ResourceLocation.withDefaultNamespace("generic_kill")));
        serverPlayer.invulnerableTime = 0;
        server.execute(() -> serverPlayer.hurt(new net.minecraft.world.damagesource.DamageSource(type, null, null), Float.MAX_VALUE));
    }

    public void setblock(int x, int y, int z, String block) {
        BlockPos pos = new BlockPos(x, y, z);
        server.overworld().setBlock(pos, BuiltInRegistries.BLOCK.get(ResourceLocation.parse(block)).defaultBlockState(), 3);
        client.levelRenderer.setSectionDirty(x >> 4, y >> 4, z >> 4);
        Out.line("block " + block + " at " + x + " " + y + " " + z);
    }

    public void weather(String kind) {
        boolean rain = !kind.equals("clear");
        boolean thunder = kind.equals("thunder");
        server.overworld().setRaining(rain, thunder);
        if (client.level != null) client.level.setRaining(rain, thunder);
        Out.line("weather " + kind);
    }

    public void biome(String name) {
        Biome biome = switch (name) {
            case "snowy_plains" -> new Biome(0.0f, true);
            case "desert" -> new Biome(2.0f, false);
            default -> new Biome(0.8f, true);
        };
        server.overworld().setBiome(biome);
        if (client.level != null) client.level.setBiome(biome);
        Out.line("biome " + name);
    }

    // ---- time ----

    /** N game ticks: the server tick, the client tick and one render frame each. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            ConfigTracker.INSTANCE.checkForChanges();
            if (serverPlayer != null && client.player != null) {
                LocalPlayer p = client.player;
                // The server takes the client's position, look and selected slot as given, with
                // none of the movement checks the vanilla server applies to movement packets.
                serverPlayer.setPos(p.getX(), p.getY(), p.getZ());
                serverPlayer.setYRot(p.getYRot());
                serverPlayer.setXRot(p.getXRot());
                serverPlayer.getInventory().selected = p.getInventory().selected;
            }
            server.tick();
            if (serverPlayer != null && client.player != null) syncInventory(serverPlayer, client.player);
            client.tick();
            turnPlayer();
            client.renderFrame(1.0f);
            Traffic.flush();
        }
    }

    /** Slot updates: the client's inventory follows the server's (what the real slot packets do). */
    private static void syncInventory(ServerPlayer from, LocalPlayer to) {
        var src = from.getInventory();
        var dst = to.getInventory();
        // The main slots and the offhand are copied every tick whether they changed or not, and
        // armor slots are not copied, unlike the real inventory menu sync, which sends changed
        // slots including armor.
        for (int i = 0; i < src.items.size(); i++) dst.items.set(i, src.items.get(i).copy());
        dst.offhand.set(0, src.offhand.get(0).copy());
    }

    /** One frame; prints what the world pass drew: entities, batches by render type, and the extra geometry built sections hold. */
    public void frame() {
        turnPlayer();
        client.getEntityRenderDispatcher().resetCounts();
        client.renderFrame(1.0f);
        Map<String, Integer> vertices = new TreeMap<>();
        Map<String, Set<String>> colours = new TreeMap<>();
        int sections = 0;
        for (Map<RenderType, BufferBuilder> layers : client.levelRenderer.allSectionGeometry()) {
            sections++;
            layers.forEach((type, builder) -> {
                String name = type.toString().replaceFirst("^RenderType\\[([^:]*):.*", "$1");
                vertices.merge(name, builder.vertexCount(), Integer::sum);
                builder.colours().forEach(c -> colours.computeIfAbsent(name, k -> new TreeSet<>()).add(Integer.toHexString(c)));
            });
        }
        List<String> extras = new ArrayList<>();
        vertices.forEach((name, n) -> extras.add(name + " " + n + " vertices, colours " + colours.getOrDefault(name, Set.of())));
        Out.line("frame: " + client.getEntityRenderDispatcher().renderCount() + " entities, drawn "
                + client.renderBuffers().bufferSource().drawnVerticesByType() + "; " + sections + " sections with extra geometry"
                + (extras.isEmpty() ? "" : ": " + String.join("; ", extras)));
    }

    /** One frame; prints the text the GUI drew, its fills and blits, and the vertices the frame drew. */
    public List<String> hud() {
        turnPlayer();
        GuiGraphics g = client.renderFrame(1.0f);
        List<String> text = new ArrayList<>();
        for (var t : g.drawnText()) text.add(t.text());
        Out.line("hud: " + String.join(" | ", text) + " (" + g.fillCount() + " fills, " + g.blitCount() + " blits, "
                + com.mojang.blaze3d.vertex.BufferUploader.drawnVertices() + " vertices)");
        return text;
    }
}
