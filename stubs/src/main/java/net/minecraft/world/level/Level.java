// Stand-in for net.minecraft.world.level.Level (Minecraft 1.21.1): blocks from chunks, entities, weather, biome, explosions.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.AABB;

public abstract class Level implements BlockAndTintGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("minecraft", "the_nether"));

    public final RandomSource random = RandomSource.create();
    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    protected final Map<Integer, Entity> entities = new LinkedHashMap<>();
    protected long gameTime;
    private float rainLevel;
    private float thunderLevel;
    private Holder<Biome> biome = Holder.direct(new Biome(0.8f, true));

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public abstract ChunkSource getChunkSource();

    public abstract RegistryAccess registryAccess();

    public LevelChunk getChunk(int chunkX, int chunkZ) { return getChunkSource().getChunk(chunkX, chunkZ, true); }

    public ResourceKey<Level> dimension() { return dimension; }

    /**
     * Fixed for every dimension in this stub, NETHER included, while Minecraft takes build limits
     * from the dimension type, which puts the nether at 0 to 256.
     */
    public int getMinBuildHeight() { return -64; }

    public int getMaxBuildHeight() { return 320; }

    public int getHeight() { return getMaxBuildHeight() - getMinBuildHeight(); }

    public int getSectionIndex(int y) { return (y >> 4) - (getMinBuildHeight() >> 4); }

    public boolean isOutsideBuildHeight(int y) { return y < getMinBuildHeight() || y >= getMaxBuildHeight(); }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos.getY())) return Blocks.AIR.defaultBlockState();
        LevelChunk chunk = getChunkSource().getChunk(pos.getX() >> 4, pos.getZ() >> 4, !isClientSide);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    /**
     * flags is ignored, so no neighbour updates or client sync follow, while in Minecraft these
     * bits drive them.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos.getY())) return false;
        LevelChunk chunk = getChunkSource().getChunk(pos.getX() >> 4, pos.getZ() >> 4, !isClientSide);
        return chunk != null && chunk.setBlockState(pos, state, false) != state;
    }

    public int getHeight(Heightmap.Types type, int x, int z) {
        LevelChunk chunk = getChunkSource().getChunk(x >> 4, z >> 4, !isClientSide);
        return chunk == null ? getMinBuildHeight() : chunk.getHeight(type, x & 15, z & 15) + 1;
    }

    public LevelLightEngine getLightEngine() { return lightEngine; }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public long getGameTime() { return gameTime; }

    public void setRaining(boolean rain, boolean thunder) {
        rainLevel = rain ? 1.0f : 0.0f;
        thunderLevel = thunder ? 1.0f : 0.0f;
    }

    /**
     * Ignores partialTick, while Minecraft blends the previous and current rain level.
     */
    public float getRainLevel(float partialTick) { return rainLevel; }

    public boolean isRaining() { return rainLevel > 0.2f; }

    public boolean isThundering() { return thunderLevel * rainLevel > 0.9f; }

    /** 0 by day; rain and thunder darken the sky a little, as players see it. */
    public int getSkyDarken() { return Math.round(rainLevel * 3.0f + thunderLevel * 2.0f); }

    /**
     * One biome for every position in this stub, while Minecraft looks the biome up per position.
     */
    public Holder<Biome> getBiome(BlockPos pos) { return biome; }

    public void setBiome(Biome biome) { this.biome = Holder.direct(biome); }

    // ---- entities ----

    public boolean addFreshEntity(Entity entity) {
        entities.put(entity.getId(), entity);
        return true;
    }

    /** Called by Entity.remove(). */
    public void removeEntity(Entity entity) {
        entities.remove(entity.getId(), entity);
    }

    public Entity getEntity(int id) { return entities.get(id); }

    public Iterable<Entity> getAllEntities() { return new ArrayList<>(entities.values()); }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof Player p) out.add(p);
        return out;
    }

    public Player getPlayerByUUID(UUID uuid) {
        for (Player p : players()) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    /** Tells whoever sees the entity about an event (3 = death); only the server has viewers. */
    public void broadcastEntityEvent(Entity entity, byte event) {
    }

    /**
     * Only builds the Explosion without running it, and only TNT breaks blocks, while Minecraft's
     * explode runs the blast at once and MOB or BLOCK interactions can also break blocks.
     */
    public Explosion explode(Entity source, double x, double y, double z, float power, ExplosionInteraction interaction) {
        return new Explosion(this, source, x, y, z, power, interaction == ExplosionInteraction.TNT);
    }

    public void tickEntities() {
        gameTime++;
        for (Entity e : new ArrayList<>(entities.values())) {
            if (!e.isRemoved()) e.tick();
        }
    }

    public enum ExplosionInteraction {
        NONE, BLOCK, MOB, TNT, TRIGGER
    }
}
