/*
 * Checks that with no ac130.dat on the classpath, loading still marks the archive lookup as
 * attempted, registers no ac130_protected pack, and an AddPackFindersEvent for client resources
 * collects no sources. A short join, tick and leave must then log no "action failed" line.
 */
package com.elmenix.ac130;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

import com.elmenix.ac130.core.EncryptedResources;

import net.minecraft.server.packs.PackType;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import standin.Host;
import standin.Out;

class ProtectedPackJobTest {
    @Test
    void withoutTheArchiveNoProtectedPackIsAddedAndTheModRunsOn() throws ReflectiveOperationException {
        assertNull(EncryptedResources.class.getResource("/ac130.dat"));
        Host host = TestHost.get();
        // initAttempted is a private static flag, read by reflection with a null receiver.
        Field asked = EncryptedResources.class.getDeclaredField("initAttempted");
        asked.setAccessible(true);
        assertTrue(asked.getBoolean(null)); // PackHook, joined by the loader, looked for the archive
        assertFalse(host.loader.packs.stream().anyMatch(p -> p.getId().equals("ac130_protected")));
        // Posting returns the event, whose source list shows whether any finder added a pack.
        assertTrue(host.loader.modBus.post(new AddPackFindersEvent(PackType.CLIENT_RESOURCES)).getSources().isEmpty());

        host.run("join", "tick 5", "leave");
        assertFalse(Out.take().stream().anyMatch(l -> l.startsWith("action failed")));
    }
}
