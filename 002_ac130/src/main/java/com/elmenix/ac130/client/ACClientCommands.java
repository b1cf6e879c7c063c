/*
 * Registers a client-only Brigadier command, /ac130 reload, when NeoForge fires
 * RegisterClientCommandsEvent. Running it asks ElmenixConfig to correct the config file and
 * reports the outcome to the player through translation keys.
 */
package com.elmenix.ac130.client;

import com.elmenix.ac130.core.ElmenixConfig;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/**
 * 客户端 {@code /ac130 reload} 命令：调用 {@link ElmenixConfig#correctConfigFile()}，
 * 返回 null 表示成功，否则把错误信息回报给玩家。
 */
@EventBusSubscriber(modid = "ac130", value = Dist.CLIENT)
public final class ACClientCommands {
    private ACClientCommands() {
    }

    @SubscribeEvent
    public static void onRegister(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("ac130")
                .then(Commands.literal("reload").executes(ACClientCommands::runReload)));
    }

    /**
     * Returns 1 when correctConfigFile yields null and 0 otherwise, which is the usual Brigadier
     * success count. The false flag on sendSuccess keeps the message from being broadcast to
     * operators. On failure the error text fills the placeholder of the fail key.
     */
    private static int runReload(CommandContext<CommandSourceStack> ctx) {
        final String err = ElmenixConfig.correctConfigFile();
        if (err == null) {
            ctx.getSource().sendSuccess(() -> Component.translatable("commands.ac130.reload.success"), false);
            return 1;
        } else {
            ctx.getSource().sendFailure(Component.translatable("commands.ac130.reload.fail", err));
            return 0;
        }
    }
}
