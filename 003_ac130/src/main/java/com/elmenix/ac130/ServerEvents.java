/*
 * Server-side event handlers. At the end of each server tick they advance chunk streaming and the
 * map sampler. Every SEND_STRIDE ticks they then scan each level for ElmenixPlane entities that
 * have an owner, build a list of nearby players and Enemy entities around each plane, and send
 * that list to the owning player alone. A static flag, held on by runSuppressingExplosions for the
 * length of its action, makes onExplosionDetonate strip entity targets from explosions that
 * detonate meanwhile.
 */
package com.elmenix.ac130;

import com.elmenix.ac130.effects.ChunkStreamer;
import com.elmenix.ac130.effects.EntityListPacket;
import com.elmenix.ac130.effects.ElmenixPlane;
import com.elmenix.ac130.effects.MapDataPacket;
import com.elmenix.ac130.effects.NetworkHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "ac130")
public final class ServerEvents {

    /** Server ticks between entity list sends. */
    private static final int SEND_STRIDE = 2;

    private ServerEvents() {}

    /**
     * Resetting the flag in finally means an exception thrown by the action cannot leave
     * suppression switched on for later explosions.
     */
    public static void runSuppressingExplosions(Runnable action) {
        suppressExplosions = true;
        try {
            action.run();
        } finally {
            suppressExplosions = false;
        }
    }

    private static boolean suppressExplosions = false;

    private static int tickCounter = 0;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Tick events fire in both the START and END phases, so filtering to END makes the work
        // below run once per tick.
        if (event.phase != TickEvent.Phase.END) return;

        ChunkStreamer.tickViewers(event.getServer());
        MapDataPacket.sampler.tick();

        // With SEND_STRIDE 2 the counter goes to 1 and returns, then to 2, resets to 0 and sends,
        // so lists go out on every second tick.
        if (++tickCounter < SEND_STRIDE) return;
        tickCounter = 0;

        double scanRange = AC130Mod.Constants.SCAN_RANGE;

        for (ServerLevel level : event.getServer().m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (!(entity instanceof ElmenixPlane elmenix)) continue;
                UUID ownerId = elmenix.getOwnerUUID();
                if (ownerId == null) continue;
                // The owner is looked up only in the elmenix's own level. If that yields no
                // ServerPlayer, no list is sent.
                Entity found = level.m_46003_(ownerId);
                if (!(found instanceof ServerPlayer owner)) continue;

                List<EntityListPacket.EntityInfo> infos = new ArrayList<>();
                AABB box = elmenix.m_20191_().m_82400_(scanRange);
                List<Entity> nearby = level.m_45933_(elmenix, box);
                for (Entity near : nearby) {
                    byte type;
                    // Type codes: 0 for the owner, 1 for other players, 2 for Enemy entities, and
                    // anything else is skipped; the owner test comes first because the owner is
                    // also a Player.
                    if (near == owner) {
                        type = 0;
                    } else if (near instanceof Player) {
                        type = 1;
                    } else if (near instanceof Enemy) {
                        type = 2;
                    } else {
                        continue;
                    }
                    // Entities for which m_6084_() is false are dropped after classification,
                    // which can include the owner itself.
                    if (!near.m_6084_()) continue;
                    infos.add(new EntityListPacket.EntityInfo(
                            near.m_19879_(),
                            near.m_20185_(),
                            near.m_20186_(),
                            near.m_20189_(),
                            near.m_20206_(),
                            type));
                }
                // If the scan left out the owner (for example because m_6084_() was false), the
                // owner is appended with type 0, so every list that is sent carries an entry for
                // the owner.
                boolean selfIncluded = false;
                for (EntityListPacket.EntityInfo info : infos) {
                    if (info.id() == owner.m_19879_()) { selfIncluded = true; break; }
                }
                if (!selfIncluded) {
                    infos.add(new EntityListPacket.EntityInfo(
                            owner.m_19879_(),
                            owner.m_20185_(),
                            owner.m_20186_(),
                            owner.m_20189_(),
                            owner.m_20206_(),
                            (byte) 0));
                }

                // PacketDistributor.PLAYER limits delivery to the owner; other players near the
                // plane receive nothing from this loop.
                NetworkHandler.channel.send(
                        PacketDistributor.PLAYER.with(() -> owner),
                        new EntityListPacket(infos));
            }
        }
    }

    /**
     * While suppression is active, clears the affected-entity list of detonating
     * explosions so they deal no entity damage.
     */
    @SubscribeEvent
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        if (!suppressExplosions) return;
        // Clearing the affected-entity list in place, rather than cancelling the event, leaves the
        // rest of the explosion to proceed.
        event.getAffectedEntities().clear();
    }

}
