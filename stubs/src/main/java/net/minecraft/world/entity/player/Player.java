// Stand-in for net.minecraft.world.entity.player.Player (Minecraft 1.21.1): name, inventory, abilities, permission level.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private int permissionLevel;

    protected Player(Level level, String name) {
        super(EntityType.PLAYER, level);
        this.name = name;
    }

    public String getScoreboardName() { return name; }

    @Override
    public Component getName() { return Component.literal(name); }

    @Override
    public String describe() { return name; }

    public Inventory getInventory() { return inventory; }

    public Abilities getAbilities() { return abilities; }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand.get(0);
    }

    public int getPermissionLevel() { return permissionLevel; }

    public void setPermissionLevel(int permissionLevel) { this.permissionLevel = permissionLevel; }

    @Override
    public boolean hasPermissions(int level) { return permissionLevel >= level; }

    /** Chat (false) or the action bar (true); each side shows it in its own way. */
    public void displayClientMessage(Component message, boolean actionBar) {
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Refuses every damage source while invulnerable, while Minecraft still lets damage types
        // tagged to bypass invulnerability through.
        return !abilities.invulnerable && super.hurt(source, amount);
    }
}
