// Stand-in for net.minecraft.server.MinecraftServer (Minecraft 1.21.1): the dedicated server of the stand-in, in the same JVM
// as the client: one overworld, the player list, the command dispatcher, its task queue and its tick. It is also the console.
package net.minecraft.server;

import java.util.List;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import standin.Out;

public class MinecraftServer extends BlockableEventLoop<Runnable> implements CommandSource {
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList();
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private final RegistryAccess registryAccess = RegistryAccess.fromClasspath();

    public MinecraftServer() {
        this.overworld = new ServerLevel(this, Level.OVERWORLD);
    }

    /**
     * Only the overworld exists here, while the real server also runs the nether and the end, each
     * as its own level.
     */
    public Iterable<ServerLevel> getAllLevels() { return List.of(overworld); }

    public ServerLevel overworld() { return overworld; }

    public PlayerList getPlayerList() { return playerList; }

    public RegistryAccess registryAccess() { return registryAccess; }

    public CommandDispatcher<CommandSourceStack> getCommandDispatcher() { return commands; }

    public void tick() {
        runAllTasks();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        overworld.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this, 4, "Server", this); }

    public CommandSourceStack createCommandSourceStack(ServerPlayer player) {
        return new CommandSourceStack(player, player.getPermissionLevel(), player.getScoreboardName(), this);
    }

    /** Runs a command typed without its slash; a parse or permission failure goes back to the source as the real one does. */
    public int runCommand(CommandSourceStack source, String command) {
        try {
            return commands.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
            return 0;
        }
    }

    public void placeNewPlayer(ServerPlayer player) {
        playerList.getPlayers().add(player);
        overworld.addFreshEntity(player);
        Out.line(player.getScoreboardName() + " joined the game");
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public void removePlayer(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        playerList.getPlayers().remove(player);
        overworld.removePlayerImmediately(player);
        player.connection.disconnect();
        Out.line(player.getScoreboardName() + " left the game");
    }

    @Override
    public void sendSystemMessage(Component message) { Out.line("[console] " + message); }

    @Override
    public boolean acceptsSuccess() { return true; }

    @Override
    public boolean acceptsFailure() { return true; }

    @Override
    public boolean shouldInformAdmins() { return true; }
}
