/*
 * Drives the common config through the shared test host with hand edits followed by the reload
 * command, a config sync payload pushed to a joined client, and reload attempts under different
 * permission levels and file states. ORIGINAL holds the file text read when the class loads, and
 * every test's cleanup writes it back and disconnects, so each test starts from the same file and
 * with no joined client. Sync traffic is detected by scanning the host's captured output lines,
 * which Out.take drains between steps.
 */
package com.elmenix.ac130;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.elmenix.ac130.core.ConfigSyncPayload;
import com.elmenix.ac130.core.ElmenixConfig;
import com.elmenix.ac130.core.FlightPlanScreen;

import net.neoforged.neoforge.network.PacketDistributor;
import standin.Host;
import standin.Out;

class ConfigJobTest {
    private static final Host host = TestHost.get();
    private static final Path FILE = host.runDir.resolve("config/ac130-common.toml");
    /**
     * Read once at class load; if the file is missing then, class initialisation fails with
     * IllegalStateException and no test runs.
     */
    private static final String ORIGINAL = read();

    private static String read() {
        try {
            return Files.readString(FILE);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What `console CMD` runs, but now: the host's file watcher (at each tick) must not correct the hand edit first. */
    private static int console(String command) {
        return host.server.runCommand(host.server.createCommandSourceStack(), command);
    }

    /**
     * True when some captured line shows the server sending the ac130:config_sync payload to the
     * player named Dev.
     */
    private static boolean synced(List<String> out) {
        return out.stream().anyMatch(l -> l.startsWith("server -> Dev:") && l.contains("ac130:config_sync"));
    }

    @AfterEach
    void restore() throws IOException {
        // Writing the file back before the tick lets the watcher load the saved values again;
        // draining Out afterwards keeps this cleanup's lines out of the next test.
        Files.writeString(FILE, ORIGINAL);
        host.run("leave", "tick 1");
        Out.take();
    }

    @Test
    void reloadCorrectsTheFileAndTheClientAppliesTheSyncedValues() throws IOException {
        host.run("join", "tick 1");
        assertTrue(synced(Out.take()));
        assertTrue(ElmenixConfig.isReloadPending()); // the client took the login sync
        // Three hand edits: the gatling zoom goes out of range at 99.0, the bofors zoom changes to
        // a value that stays, and the hellfireTnt line is removed together with its leading
        // whitespace.
        Files.writeString(FILE, ORIGINAL.replace("gatling25mmZoom = 4.0", "gatling25mmZoom = 99.0")
                .replace("bofors40mmZoom = 4.0", "bofors40mmZoom = 8.0").replaceAll("\\s*hellfireTnt = 3.0", ""));

        // A console command result of 1 means success; the failure cases further down return 0.
        assertEquals(1, console("ac130 reload"));
        assertTrue(Out.take().contains("[console] commands.ac130.reload.success"));
        String file = Files.readString(FILE);
        // The reload rewrote the file: 99.0 came back as 32.0, 8.0 was kept and the deleted key
        // reappeared at 3.0.
        assertTrue(file.contains("gatling25mmZoom = 32.0") && file.contains("bofors40mmZoom = 8.0") && file.contains("hellfireTnt = 3.0"), file);
        List<String> lines = file.lines().filter(l -> !l.isBlank()).toList();
        assertFalse(lines.contains("#"), file); // bare "#" lines laid out as blank lines
        assertEquals("#" + "-".repeat(50), lines.get(lines.size() - 1));

        // The sync to the joined client goes out on the next tick, not during the command.
        host.tick(1);
        assertTrue(synced(Out.take()));
        assertEquals(32.0f, ElmenixConfig.getGatling25mmZoom());
        assertEquals(8.0f, ElmenixConfig.getBofors40mmZoom());
    }

    @Test
    void syncedConfigSkipsTheClientKeysAndTheLocalFileReturnsAtLogout() {
        host.run("join", "tick 1");
        String server = ORIGINAL.replace("shockwave = true", "shockwave = false").replace("legacyEffect = false", "legacyEffect = true")
                .replace("destroyBlocks = true", "destroyBlocks = false").replace("hellfireZoom = 4.0", "hellfireZoom = 99.0");
        PacketDistributor.sendToPlayer(host.serverPlayer(), new ConfigSyncPayload(server));
        host.tick(1);
        // The payload's 99.0 arrives as 32.0, the same clamp the reload applied to the file.
        assertEquals(32.0f, ElmenixConfig.getHellfireZoom()); // applied, brought into range
        assertFalse(ElmenixConfig.isDestroyBlocks());
        assertTrue(ElmenixConfig.isShockwaveEnabled()); // render.* and explosion.legacyEffect stay the client's own
        assertFalse(ElmenixConfig.isLegacyEffect());

        // After disconnecting, the client reads its own file again: 4.0 and true are the values in
        // ORIGINAL.
        host.run("leave");
        assertEquals(4.0f, ElmenixConfig.getHellfireZoom());
        assertTrue(ElmenixConfig.isDestroyBlocks());
        assertFalse(ElmenixConfig.isReloadPending());
    }

    @Test
    void serverReloadNeedsLevelTwoTheClientCommandRunsLocallyAndAMissingFileFails() throws IOException {
        host.run("join", "tick 1", "op 1");
        Out.take();
        assertEquals(0, host.server.runCommand(host.server.createCommandSourceStack(host.serverPlayer()), "ac130 reload"));
        host.run("/ac130 reload", "tick 1"); // typed in chat: the client's own command, no permission, no sync
        List<String> out = Out.take();
        assertTrue(out.get(0).startsWith("[chat to Dev] "), out.toString());
        assertTrue(out.contains("[chat] commands.ac130.reload.success"), out.toString());
        assertFalse(synced(out));

        host.run("op 2");
        assertEquals(1, host.server.runCommand(host.server.createCommandSourceStack(host.serverPlayer()), "ac130 reload"));
        host.tick(1);
        assertTrue(synced(Out.take()));
        // Deleting the file makes both the console reload and the client's typed reload fail, each
        // naming the missing path.
        Files.delete(FILE);
        assertEquals(0, console("ac130 reload"));
        host.run("/ac130 reload", "tick 1");
        out = Out.take();
        assertTrue(out.contains("[console] commands.ac130.reload.fail[config/" + ElmenixConfig.FILE_NAME + " 不存在]"), out.toString());
        assertTrue(out.contains("[chat] commands.ac130.reload.fail[config/" + ElmenixConfig.FILE_NAME + " 不存在]"), out.toString());
        assertFalse(synced(out));

        Files.writeString(FILE, ORIGINAL.replaceFirst("bofors40mmCapacity = \\d+", "bofors40mmCapacity = abc")); // a typo while the game runs
        // The first ticks give the watcher its chance at the bad value before the typed reload;
        // the later use and its ticks must produce no "action failed" lines.
        host.run("tick 2", "/ac130 reload", "tick 2", "use", "tick 2");
        out = Out.take();
        assertTrue(out.stream().noneMatch(l -> l.startsWith("action failed")), out.toString());
        assertTrue(out.contains("[chat] commands.ac130.reload.fail[Invalid value: abc]"), out.toString());
        // The beacon still opens the planner although the file holds an unreadable number.
        assertInstanceOf(FlightPlanScreen.class, host.client.screen);
    }
}
