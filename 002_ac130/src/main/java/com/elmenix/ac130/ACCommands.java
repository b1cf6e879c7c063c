/*
 * Adds the operator command /ac130 reload. Only command sources with permission level 2 can use
 * it. Running it corrects the config file. If that reports no error, the new config is pushed to
 * every online player and a success message is shown. Otherwise the error text is passed into a
 * failure message.
 */
package com.elmenix.ac130;

import com.elmenix.ac130.core.ConfigSyncPayload;
import com.elmenix.ac130.core.ElmenixConfig;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** ac130 命令。{@code /ac130 reload} —— 重载并校正配置文件（需要 OP 权限），
 *  成功后立即把新配置推送给所有在线玩家。 */
@EventBusSubscriber(modid = AC130Mod.MOD_ID)
public final class ACCommands {
    private ACCommands() {}

    @SubscribeEvent
    public static void onRegister(RegisterCommandsEvent event) {
        // The cast fixes the builder's source type so the dispatcher accepts the literal tree.
        event.getDispatcher().register(
                (LiteralArgumentBuilder<CommandSourceStack>) Commands.literal("ac130")
                        .then(Commands.literal("reload")
                                .requires(src -> src.hasPermission(2))
                                .executes(ACCommands::reloadConfig)));
    }

    /**
     * correctConfigFile signals success by returning null and failure by returning a message. The
     * method returns 1 on success and 0 on failure, as Brigadier command results.
     */
    private static int reloadConfig(CommandContext<CommandSourceStack> ctx) {
        String err = ElmenixConfig.correctConfigFile();
        if (err == null) {
            ConfigSyncPayload.sendToAll();
            // The true flag also lets the success message go to other operators and the log, not
            // only to the sender.
            ctx.getSource().sendSuccess(
                    () -> Component.translatable("commands.ac130.reload.success"), true);
            return 1;
        }
        ctx.getSource().sendFailure(
                Component.translatable("commands.ac130.reload.fail", err));
        return 0;
    }
}
