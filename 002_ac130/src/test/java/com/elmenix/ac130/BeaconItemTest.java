/*
 * Checks one start-up result of the shared test host: the item registered as ac130:elmenix_beacon
 * has a default stack limit of 16, some stack of it sits in the combat creative tab as collected
 * by the host's loader, and the common config file exists under the host's run directory.
 */
package com.elmenix.ac130;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;

import standin.Host;

class BeaconItemTest {
    @Test
    void beaconStacksToSixteenInTheCombatTabAndTheConfigIsWritten() {
        Host host = TestHost.get();
        Item beacon = BuiltInRegistries.ITEM.get(ResourceLocation.parse("ac130:elmenix_beacon"));
        assertEquals(16, beacon.getDefaultMaxStackSize());
        assertTrue(host.loader.tabContents.get(CreativeModeTabs.COMBAT).stream().anyMatch(s -> s.getItem() == beacon));
        assertTrue(Files.exists(host.runDir.resolve("config/ac130-common.toml")));
    }
}
