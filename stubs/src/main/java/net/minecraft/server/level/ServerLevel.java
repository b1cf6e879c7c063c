// Stand-in for net.minecraft.server.level.ServerLevel (Minecraft 1.21.1): the server's world: chunks, entities, forced chunks,
// explosions, ticking and tracking.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;

import standin.Out;

public class ServerLevel extends Level {
    private static final ResourceKey<DamageType> EXPLOSION = ResourceKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("minecraft", "explosion"));
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    /**
     * Kept in memory only, whereas the real level stores forced chunks in saved data that outlasts
     * a restart.
     */
    private final Set<Long> forcedChunks = new HashSet<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
    }

    @Override
    public ServerChunkCache getChunkSource() { return chunkSource; }

    @Override
    public RegistryAccess registryAccess() { return server.registryAccess(); }

    public MinecraftServer getServer() { return server; }

    @Override
    @SuppressWarnings("unchecked")
    public List<ServerPlayer> players() { return (List<ServerPlayer>) super.players(); }

    public boolean setChunkForced(int chunkX, int chunkZ, boolean add) {
        ChunkPos pos = new ChunkPos(chunkX, chunkZ);
        boolean changed = add ? forcedChunks.add(pos.toLong()) : forcedChunks.remove(pos.toLong());
        if (changed && add) chunkSource.addRegionTicket(TicketType.FORCED, pos, 1, pos);
        else if (changed) chunkSource.removeRegionTicket(TicketType.FORCED, pos, 1, pos);
        return changed;
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        super.addFreshEntity(entity);
        Out.line("entity added " + entity.describe() + " at " + fmt(entity.getX()) + " " + fmt(entity.getY()) + " " + fmt(entity.getZ()));
        // Always true here, whereas the real level returns false when the entity is not added, as
        // for a duplicate UUID.
        return true;
    }

    @Override
    public void removeEntity(Entity entity) {
        super.removeEntity(entity);
        if (!(entity instanceof ServerPlayer)) Out.line("entity removed " + entity.describe());
    }

    @Override
    public void broadcastEntityEvent(Entity entity, byte event) {
        for (ServerPlayer p : chunkSource.chunkMap.viewersOf(entity)) p.connection.send(new ClientboundEntityEventPacket(entity, event));
        // As broadcastAndSend does: a player also hears of its own events (its death among them).
        if (entity instanceof ServerPlayer self) self.connection.send(new ClientboundEntityEventPacket(entity, event));
    }

    @Override
    public Explosion explode(Entity source, double x, double y, double z, float power, ExplosionInteraction interaction) {
        // No ExplosionEvent.Start is posted, so no listener can cancel the explosion, whereas the
        // real level posts it before exploding.
        Explosion explosion = new Explosion(this, source, x, y, z, power, interaction == ExplosionInteraction.TNT);
        explosion.explode();
        List<Entity> affected = new ArrayList<>(explosion.entitiesInReach());
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(this, explosion, affected));
        // Blocks go straight to air, with no block drops and no fire, and no explode packet goes
        // to clients; the real level can drop items and light fire, and it sends that packet.
        for (BlockPos pos : explosion.getToBlow()) setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        DamageSource damage = new DamageSource(registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(EXPLOSION),
                explosion.getDirectSourceEntity(), source);
        for (Entity e : affected) e.hurt(damage, explosion.damageAt(e));
        Out.line("explosion at " + fmt(x) + " " + fmt(y) + " " + fmt(z) + " power " + power + ": "
                + explosion.getToBlow().size() + " blocks broken, " + affected.size() + " entities in reach");
        return explosion;
    }

    /** One server tick of this level. */
    public void tick() {
        chunkSource.tick();
        tickEntities();
        chunkSource.chunkMap.tick();
    }

    public void removePlayerImmediately(ServerPlayer player) {
        chunkSource.chunkMap.removePlayer(player);
        super.removeEntity(player);
    }

    public static String fmt(double v) { return String.format(java.util.Locale.ROOT, "%.1f", v); }
}
