// Stand-in for net.minecraft.client.player.LocalPlayer (Minecraft 1.21.1): the player this client controls.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;

import standin.Out;

public class LocalPlayer extends Player {
    public Input input = new Input();

    public LocalPlayer(ClientLevel level, String name) {
        super(level, name);
    }

    /** Each tick reads the movement keys into {@link #input} and lets mods change them, then moves by them. */
    @Override
    public void tick() {
        super.tick();
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, input));
        if (input.forwardImpulse != 0 || input.leftImpulse != 0) {
            double rad = Math.toRadians(getYRot());
            double fx = -Math.sin(rad), fz = Math.cos(rad);
            double speed = 0.2;
            // Steps straight by 0.2 blocks per unit of impulse (yaw 0, forward 1 moves z by +0.2)
            // with no collision, gravity or speed effects that Minecraft's movement applies.
            setPos(getX() + (fx * input.forwardImpulse + fz * input.leftImpulse) * speed, getY(),
                    getZ() + (fz * input.forwardImpulse - fx * input.leftImpulse) * speed);
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) { return false; }

    @Override
    public void sendSystemMessage(Component message) { Out.line("[chat] " + message); }

    @Override
    public boolean acceptsSuccess() { return true; }

    @Override
    public boolean acceptsFailure() { return true; }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        Out.line((actionBar ? "[action bar] " : "[chat] ") + message);
    }
}
