/*
 * Drives the game host through scripted actions to check the gunship's three weapons end to end:
 * trigger, sounds, packets to the server, damage dealt and explosions reported in the host's text
 * output. Each flying test starts from fly(), which leaves the camera active over an orbit and
 * returns the aim point; it then queues actions with host.run and reads the output printed since
 * the last Out.take. Explosion lines are parsed by the EXPLOSION pattern into position, power and
 * broken-block count. config rewrites the TOML file on disk, so restore sets the two keys the
 * tests change back to their defaults and leaves after every test.
 */
package com.elmenix.ac130;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.elmenix.ac130.core.Ac130CameraController;
import com.elmenix.ac130.core.EffectPayload;
import com.elmenix.ac130.core.ExplodePayload;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import standin.Host;
import standin.Out;

/** The three weapons in a flight: gatling, Bofors and Hellfire; aim, zoom, switch, reload; the server's side; the relay. */
class WeaponsJobTest {
    /**
     * Groups 1 to 3 are the blast's x, y and z as printed, group 4 its power and group 5 the
     * number of blocks broken; power is compared as text, such as "3.2".
     */
    private static final Pattern EXPLOSION = Pattern.compile("explosion at (\\S+) (\\S+) (\\S+) power (\\S+): (\\d+) blocks broken");
    private final Host host = TestHost.get();
    private final Minecraft mc = Minecraft.getInstance();

    /** Joins and flies an orbit round the player (planner: orbit mode, centre, edge, confirm), aimed at its centre. */
    private Vec3 fly() {
        host.run("join", "tick", "use", "tick", "press 2", "click 213 120", "click 243 120", "click 243 120", "tick 150",
                "mouse -54 127", "tick 2");
        assertTrue(Ac130CameraController.isActive() && !Ac130CameraController.isDetached());
        // Takes the output of joining and flying, so each test reads only what its own actions
        // print.
        Out.take();
        return Ac130CameraController.getAimTarget(mc);
    }

    private Entity zombie(Vec3 at) {
        Entity e = host.summon("minecraft:zombie", at.x, at.y, at.z, null);
        host.tick(2);
        return e;
    }

    private String out() {
        return String.join("\n", Out.take());
    }

    /** Edits the config file as an operator would; the file watcher reloads it on the next tick. */
    private void config(String key, String value) throws IOException {
        Path file = host.runDir.resolve("config/ac130-common.toml");
        // (?m) makes ^ and $ match at each line, so only the line that starts with the key and " =
        // " is rewritten. Group 1 keeps the key and its spacing and the rest of the line becomes
        // the value, e.g. "gatling25mmSpread = 0.012" becomes "gatling25mmSpread = 0.0". A key
        // that is absent leaves the file unchanged. The key goes into the regex as is, so it must
        // hold no regex metacharacters.
        Files.writeString(file, Files.readString(file).replaceAll("(?m)^(\\s*" + key + " = ).*$", "$1" + value));
        // One tick lets the watcher load the change before the caller goes on.
        host.tick(1);
    }

    private static Matcher explosion(String out) {
        Matcher m = EXPLOSION.matcher(out);
        // Fails with the whole output as the message when no explosion was printed; the matcher is
        // left on the first explosion, so end() marks where its line stops.
        assertTrue(m.find(), out);
        return m;
    }

    @AfterEach
    void restore() throws IOException {
        host.act("leave");
        config("gatling25mmSpread", "0.012");
        config("destroyBlocks", "true");
        Out.take();
    }

    @Test
    void gatlingSpinsUpThenItsRoundsReachTheServerAndHurtWhatTheyHit() throws IOException {
        Vec3 aim = fly();
        // With no spread every round goes straight to the aim, so the zombie just past it is hit.
        config("gatling25mmSpread", "0.0");
        // Just past the aim point: the rounds strike the ground within a block of its feet.
        Vec3 look = aim.subtract(mc.getCameraEntity().position()).multiply(1, 0, 1).normalize();
        Entity target = zombie(aim.add(look.scale(0.8)));
        Out.take();
        // Twenty ticks with the trigger held stay inside the spin-up, so no effect packet may be
        // sent yet.
        host.run("key attack down", "tick 20");
        String spinUp = out();
        assertTrue(spinUp.contains("sound started ac130:bofors_spinup"), spinUp);
        assertFalse(spinUp.contains("ac130:elmenix_effect"), "no round before the 21-tick spin-up:\n" + spinUp);
        // Ten more ticks pass the spin-up and fire; releasing then plays the spin-down within the
        // next 30 ticks.
        host.run("tick 10", "key attack up", "tick 30");
        String fire = out();
        assertTrue(fire.contains("sound started ac130:bofors_fire"), fire);
        assertTrue(fire.contains("Dev -> server: ac130:elmenix_effect"), fire);
        assertTrue(fire.contains("ac130:elmenix_hit"), fire);
        assertTrue(fire.contains(target.describe() + " hurt 20.0 by elmenix"), fire);
        assertTrue(fire.contains("sound started ac130:bofors_spindown"), fire);
        assertFalse(fire.contains("swings"), "the attack key only fires while the gunship is up");
        assertTrue(Ac130CameraController.getCannonAmmo() < 50);
    }

    @Test
    void boforsShellExplodesOnTheGroundAndHurtsOnlyWithinItsRadius() throws IOException {
        Vec3 aim = fly();
        // One wheel step up from the gatling, which fly() leaves selected, reaches the secondary
        // weapon.
        host.run("scroll 1");
        assertEquals(Ac130CameraController.MODE_SECONDARY, Ac130CameraController.getViewMode());
        // The near zombie stands 4 blocks from the aim, inside the 6.4 radius; the far one stands
        // 8 blocks off, outside it.
        Entity near = zombie(aim.add(0, 0, 4));
        Entity far = zombie(aim.add(0, 0, -8));
        host.run("key attack down", "tick", "key attack up", "tick 80");
        String out = out();
        assertTrue(out.contains("sound started ac130:c105_fire"), out);
        Matcher m = explosion(out);
        // The shell lands within 1.5 blocks of the aim on x and z; its height is not checked.
        assertEquals(aim.x, Double.parseDouble(m.group(1)), 1.5);
        assertEquals(aim.z, Double.parseDouble(m.group(3)), 1.5);
        assertEquals("3.2", m.group(4));
        assertTrue(Integer.parseInt(m.group(5)) > 0, "destroyBlocks is on by default");
        assertTrue(out.contains(near.describe() + " hurt 24.0 by elmenix"), out);
        assertFalse(out.contains(far.describe() + " hurt"), "8 blocks is beyond the 6.4 radius");
        assertFalse(out.contains("Dev hurt"), "the blast spares its own player");

        // With block breaking off, the second shell breaks none; two shots leave 8 shells.
        config("destroyBlocks", "false");
        host.run("key attack down", "tick", "key attack up", "tick 80");
        assertEquals("0", explosion(out()).group(5));
        assertEquals(8, Ac130CameraController.getSecondaryAmmo());
        far.discard();
    }

    @Test
    void hellfireFollowsTheAimDetonatesAndTheShockwaveFollows() throws IOException {
        Vec3 first = fly();
        config("destroyBlocks", "false");
        // Two wheel steps up from the gatling pass the secondary and reach the primary weapon.
        host.run("scroll 1", "scroll 1");
        assertEquals(Ac130CameraController.MODE_PRIMARY, Ac130CameraController.getViewMode());
        // The mouse moves 4 ticks after launch, while the missile flies, shifting the aim by more
        // than 10 blocks.
        host.run("key attack down", "tick", "key attack up", "tick 4", "mouse 0 -30", "tick 2");
        String launch = out();
        assertTrue(launch.contains("sound started ac130:hellfire_fire"), launch);
        assertTrue(launch.contains("sound started ac130:hellfire_explode"), "the final approach of 72 ticks starts at once");
        Vec3 moved = Ac130CameraController.getAimTarget(mc);
        assertTrue(moved.distanceTo(first) > 10);
        Entity target = zombie(moved.add(5, 0, 0));
        host.run("tick 70");
        String out = out();
        Matcher m = explosion(out);
        Vec3 aim = Ac130CameraController.getAimTarget(mc);
        // Only x and z come from the blast; y is taken from the aim, so the distance measures the
        // horizontal miss.
        Vec3 blast = new Vec3(Double.parseDouble(m.group(1)), aim.y, Double.parseDouble(m.group(3)));
        assertTrue(blast.distanceTo(aim) < 3, "detonates at the aim as it moves with the plane " + aim + ", not " + blast);
        assertEquals("12.0", m.group(4));
        assertTrue(out.contains(target.describe() + " hurt 60.0 by elmenix"), out);
        // Only the text after the explosion line is searched, so the check covers what came after
        // the blast.
        String afterBlast = out.substring(m.end());
        assertFalse(afterBlast.contains("ac130:shockwave"), "the shockwave comes 45 ticks later");
        host.run("tick 45");
        assertTrue(out().contains("sound started ac130:shockwave"));
        // One launch leaves no missile, and that empty magazine starts the reload.
        assertEquals(0, Ac130CameraController.getPrimaryAmmo());
        assertTrue(Ac130CameraController.isPrimaryReloading(), "the last missile starts the reload");
    }

    @Test
    void ammoCooldownsReloadsAndTheWeaponSwitchBounds() {
        fly();
        int slot = mc.player.getInventory().selected;
        // Scrolling down on the first weapon keeps it: the switch stops at its ends and does not
        // wrap.
        host.run("scroll -1");
        assertEquals(Ac130CameraController.MODE_CANNON, Ac130CameraController.getViewMode());
        assertEquals(slot, mc.player.getInventory().selected, "the wheel switches weapons, not the hotbar");
        // Reload on a full magazine must not start a reload.
        host.run("key reload", "tick");
        assertFalse(Ac130CameraController.isCannonReloading(), "a full magazine is not reloaded");
        // 21 ticks of spin-up, then 1.25 rounds a tick: 50 rounds empty the magazine and start the 50-tick reload.
        host.run("key attack down", "tick 62", "key attack up");
        // 62 ticks held leave 41 firing ticks after the 21 of spin-up, and 41 × 1.25 = 51.25
        // rounds, more than the 50 in the magazine.
        assertEquals(0, Ac130CameraController.getCannonAmmo());
        assertTrue(Ac130CameraController.isCannonReloading());
        host.run("tick 50");
        assertEquals(50, Ac130CameraController.getCannonAmmo());
        Out.take();
        // Reload is pressed 30 ticks into firing, 9 ticks past the spin-up, while the fire loop
        // plays.
        host.run("key attack down", "tick 30", "key reload", "tick", "key attack up");
        String out = out();
        assertTrue(out.contains("sound stopped ac130:bofors_fire") && out.contains("sound started ac130:bofors_spindown"),
                "reloading while firing stops the loop with a spin-down: " + out);

        // Holding for 25 ticks fires at ticks 0, 10 and 20: three of the 10 shells, leaving 7.
        host.run("scroll 1", "key attack down", "tick 25", "key attack up", "tick 5");
        assertEquals(7, Ac130CameraController.getSecondaryAmmo(), "one shell each 10 ticks");
        // The reload takes 100 ticks: still running after 99, full after the 100th.
        host.run("key reload", "tick 99");
        assertTrue(Ac130CameraController.isSecondaryReloading());
        host.run("tick");
        assertEquals(10, Ac130CameraController.getSecondaryAmmo());
        // From the secondary, the first step reaches the primary and the second stays there, at
        // the upper end.
        host.run("scroll 1", "scroll 1");
        assertEquals(Ac130CameraController.MODE_PRIMARY, Ac130CameraController.getViewMode());
    }

    @Test
    void theMouseAimsTheCameraAndTheUseKeyZoomsIn() {
        fly();
        Camera camera = mc.gameRenderer.getMainCamera();
        float yaw = camera.getYRot();
        float pitch = camera.getXRot();
        float m11 = RenderSystem.getProjectionMatrix().m11();
        host.run("mouse 100 -100", "tick");
        // 100 units of mouse movement turn the camera 15 degrees, 0.15 a unit; a negative y lowers
        // the pitch.
        assertEquals(yaw + 15, camera.getYRot(), 1.5);
        assertEquals(pitch - 15, camera.getXRot(), 1.5);
        host.run("key use down", "tick");
        // m11 is 1 / tan of half the vertical field of view, so quartering the angle raises it
        // more than four times.
        assertTrue(RenderSystem.getProjectionMatrix().m11() > 4 * m11, "the field of view narrows four times");
        yaw = camera.getYRot();
        pitch = camera.getXRot();
        host.run("mouse 100 100", "tick");
        // Zoomed in, the same 100 units turn only 3.75 degrees, a quarter of 15.
        assertEquals(yaw + 3.75, camera.getYRot(), 1.0);
        assertEquals(pitch + 3.75, camera.getXRot(), 1.0);
        host.run("key use up", "mouse 0 1000", "tick");
        // 1000 units would turn 150 degrees, but the pitch is held at 90.
        assertEquals(90.0f, Ac130CameraController.getCameraPitch(), "pitch stops straight down");
    }

    @Test
    void effectsGoToPlayersWithin400BlocksButNotTheSenderAndPlayOnArrival() {
        fly();
        // Alex is placed near enough to receive the relay, Bob at x 1000 too far.
        ServerPlayer near = (ServerPlayer) host.summon("player", 100, 64, 100, "Alex");
        ServerPlayer away = (ServerPlayer) host.summon("player", 1000, 64, 0, "Bob");
        host.run("scroll 1", "key attack down", "tick", "key attack up", "tick 2");
        assertTrue(near.connection.sent().stream().anyMatch(p -> p instanceof EffectPayload e && e.kind() == EffectPayload.BOFORS));
        assertFalse(away.connection.sent().stream().anyMatch(p -> p instanceof EffectPayload));
        // The firing player gets no copy of its own effect.
        assertFalse(host.serverPlayer().connection.sent().stream().anyMatch(p -> p instanceof EffectPayload));
        host.server.removePlayer(near);
        host.server.removePlayer(away);
        // Leaving and joining again gives a session with only the local player.
        host.run("leave");

        // Someone else's shell, 170 blocks off: the server relays it; it is heard 10 ticks later and asks for no blast.
        host.run("join", "tick");
        Out.take();
        ServerPlayer me = host.serverPlayer();
        // Sent on the server thread straight to the player, as a relayed shell would arrive; from
        // y 234 to y 64 is the 170 blocks.
        host.server.execute(() -> PacketDistributor.sendToPlayer(me,
                new EffectPayload(EffectPayload.BOFORS, new Vec3(0.5, 234, 0.5), new Vec3(0.5, 64, 0.5), 0)));
        // Nine ticks fall short of the 10-tick delay, so no firing sound may play yet.
        host.tick(9);
        assertFalse(out().contains("sound started ac130:c105_fire"));
        host.tick(70);
        String out = out();
        assertTrue(out.contains("sound started ac130:c105_fire"), out);
        assertFalse(out.contains("elmenix_explode"), "only the firing client asks for the explosion");
        host.server.execute(() -> PacketDistributor.sendToPlayer(me,
                new EffectPayload(EffectPayload.GATLING, new Vec3(0.5, 234, 0.5), new Vec3(0.5, 64, 0.5), 0)));
        host.tick(15);
        assertTrue(out().contains("sound started ac130:bofors_fire"), "a single round 170 blocks off is heard too");
    }

    @Test
    void theServerRefusesBlastsOutOfRangeAndGroundsThoseInTheAir() {
        host.run("join", "tick");
        Out.take();
        // Each payload is sent as a client would send it and given two ticks to be handled before
        // the output is read.
        PacketDistributor.sendToServer(new ExplodePayload(new Vec3(700.5, 64, 0.5), 3.2f, ExplodePayload.W_40MM));
        host.tick(2);
        assertFalse(out().contains("explosion"), "600 blocks is the limit");
        PacketDistributor.sendToServer(new ExplodePayload(new Vec3(Double.NaN, 64, 0.5), 3.2f, ExplodePayload.W_40MM));
        host.tick(2);
        assertFalse(out().contains("explosion"), "a point that is not a number is not within range");
        PacketDistributor.sendToServer(new ExplodePayload(new Vec3(20.5, 90, 0.5), 3.2f, ExplodePayload.W_40MM));
        host.tick(2);
        Matcher m = explosion(out());
        assertEquals("64.0", m.group(2), "an impact in the air drops to the ground");
    }
}
