// Stand-in for net.minecraft.commands.CommandSource (Minecraft 1.21.1): whoever runs commands and receives their feedback.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    void sendSystemMessage(Component message);

    boolean acceptsSuccess();

    boolean acceptsFailure();

    boolean shouldInformAdmins();
}
