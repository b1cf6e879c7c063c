/*
 * Server-side event handlers. Explosions detonated inside runSuppressingExplosions keep their
 * block effects but hit no entities, because the detonate handler empties their entity list. Each
 * player receives the config on login. Every server tick advances chunk streaming and map
 * sampling. Every second tick, each flight entity whose owner is a player in the same level sends
 * that owner a list of live markers within range.
 */
package com.elmenix.ac130;

import com.elmenix.ac130.core.ConfigSyncPayload;
import com.elmenix.ac130.core.ChunkStreamer;
import com.elmenix.ac130.core.FlightEntity;
import com.elmenix.ac130.core.MapDataPayload;
import com.elmenix.ac130.core.MarkerSyncPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** 服务端事件（专用服务端也会加载）。 */
@EventBusSubscriber(modid = AC130Mod.MOD_ID)
public final class ServerEvents {
    private ServerEvents() {}

    // ---- 在 runnable 执行期间引发的爆炸不影响任何实体（清空受影响实体列表） ----
    private static boolean suppressExplosions = false;

    public static void runSuppressingExplosions(Runnable toZoomOut) {
        suppressExplosions = true;
        // The finally block resets the flag even if the runnable throws, so a failure cannot leave
        // every later explosion harmless.
        try { toZoomOut.run(); } finally { suppressExplosions = false; }
    }

    @SubscribeEvent
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        // Clearing the list in place removes every entity the explosion would damage or knock
        // back.
        if (suppressExplosions) event.getAffectedEntities().clear();
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // 玩家登录时把配置发给该玩家
        if (event.getEntity() instanceof ServerPlayer sp) ConfigSyncPayload.sendTo(sp);
    }

    /**
     * One counter is shared across all levels, so all flight entities send their markers on the
     * same ticks.
     */
    private static int tickCounter = 0;

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Streaming and sampling run every tick, before the two-tick throttle below.
        ChunkStreamer.tick(event.getServer());
        MapDataPayload.MapSampler.tick();
        tickCounter++;
        if (tickCounter < 2) return; // 每 2 tick 发送一次（~10次/秒）
        tickCounter = 0;

        // Half-width in blocks of the cube searched around the flight entity; it has the same
        // value as Dimensions.RANGE.
        double range = 300.0;

        for (ServerLevel level : event.getServer().getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof FlightEntity flight) {
                    UUID ownerUUID = flight.getOwnerUUID();
                    if (ownerUUID == null) continue;
                    // getPlayerByUUID searches only this level, so an owner in another dimension
                    // gets no markers.
                    Entity ownerEntity = level.getPlayerByUUID(ownerUUID);
                    if (!(ownerEntity instanceof ServerPlayer owner)) continue;

                    // 收集范围内的存活目标：0 = owner 自己，1 = 其他玩家，2 = 敌对生物
                    List<MarkerSyncPayload.MarkerTarget> targets = new ArrayList<>();
                    // getEntities leaves out the flight entity itself. The inflated box is a cube,
                    // so its corners reach farther than 300 blocks.
                    List<Entity> nearby = level.getEntities(flight, flight.getBoundingBox().inflate(range));
                    for (Entity e : nearby) {
                        byte type;
                        // The owner is tested first so it gets type 0 rather than 1, even though
                        // it is also a Player. Anything that is neither a player nor an enemy is
                        // skipped.
                        if (e == owner) type = 0;
                        else if (e instanceof Player) type = 1;
                        else if (e instanceof Enemy) type = 2;
                        else continue;
                        if (!e.isAlive()) continue;
                        targets.add(new MarkerSyncPayload.MarkerTarget(
                                e.getId(), e.getX(), e.getY(), e.getZ(), e.getBbHeight(), type));
                    }

                    // 兜底：owner 不在 nearby 里时也把它补上
                    boolean hasOwner = false;
                    // The owner can be missing when it lies outside the box or is not alive. It is
                    // then still added with type 0, so the owner always receives its own marker.
                    for (var t : targets) if (t.id() == owner.getId()) { hasOwner = true; break; }
                    if (!hasOwner) {
                        targets.add(new MarkerSyncPayload.MarkerTarget(
                                owner.getId(), owner.getX(), owner.getY(), owner.getZ(),
                                owner.getBbHeight(), (byte) 0));
                    }

                    // 只发给该飞行实体的 owner
                    PacketDistributor.sendToPlayer(owner, new MarkerSyncPayload(targets));
                }
            }
        }
    }
}
