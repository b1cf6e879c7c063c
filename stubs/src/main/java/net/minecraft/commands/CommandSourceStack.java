// Stand-in for net.minecraft.commands.CommandSourceStack (Minecraft 1.21.1): a command's source with its permission level and feedback routing.
package net.minecraft.commands;

import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import org.jetbrains.annotations.Nullable;

public class CommandSourceStack {
    private final CommandSource source;
    private final int permissionLevel;
    private final String textName;
    @Nullable
    private final MinecraftServer server;

    public CommandSourceStack(CommandSource source, int permissionLevel, String textName, @Nullable MinecraftServer server) {
        this.source = source;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.server = server;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    @Nullable
    public MinecraftServer getServer() {
        return server;
    }

    @Nullable
    public Entity getEntity() {
        return source instanceof Entity entity ? entity : null;
    }

    /**
     * The source gets the message when it accepts success feedback. With {@code allowLogging} and a source that
     * informs admins, every other operator (permission 2) on the server gets "chat.type.admin"[name, message], and the
     * server console too when it is not the source.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        boolean toSource = source.acceptsSuccess();
        boolean toAdmins = allowLogging && source.shouldInformAdmins() && server != null;
        if (!toSource && !toAdmins) return;
        Component text = message.get();
        if (toSource) source.sendSystemMessage(text);
        if (toAdmins) {
            Component admin = Component.translatable("chat.type.admin", textName, text);
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (player != source && player.hasPermissions(2)) player.sendSystemMessage(admin);
            }
            if (source != server) server.sendSystemMessage(admin);
        }
    }

    public void sendFailure(Component message) {
        if (source.acceptsFailure()) source.sendSystemMessage(message);
    }
}
