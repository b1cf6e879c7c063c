/*
 * Declares the mod's sound events in a NeoForge DeferredRegister under the "ac130" namespace. Each
 * holder is created through one helper, and its registry path matches the id passed in. The
 * holders resolve to real SoundEvents only after this register has been attached to the mod event
 * bus and registration has run.
 */
package com.elmenix.ac130.core;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModSounds {
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "ac130");

    public static final DeferredHolder<SoundEvent, SoundEvent> ELMENIX_INTRO =
            registerSound("elmenix_intro");
    public static final DeferredHolder<SoundEvent, SoundEvent> FLIGHT_LOOP =
            registerSound("flight_loop");
    public static final DeferredHolder<SoundEvent, SoundEvent> BOFORS_SPINUP =
            registerSound("bofors_spinup");
    public static final DeferredHolder<SoundEvent, SoundEvent> BOFORS_FIRE =
            registerSound("bofors_fire");
    public static final DeferredHolder<SoundEvent, SoundEvent> BOFORS_SPINDOWN =
            registerSound("bofors_spindown");
    public static final DeferredHolder<SoundEvent, SoundEvent> C105_FIRE =
            registerSound("c105_fire");
    public static final DeferredHolder<SoundEvent, SoundEvent> C105_EXPLODE1 =
            registerSound("c105_explode1");
    public static final DeferredHolder<SoundEvent, SoundEvent> C105_EXPLODE2 =
            registerSound("c105_explode2");
    public static final DeferredHolder<SoundEvent, SoundEvent> C105_EXPLODE3 =
            registerSound("c105_explode3");
    public static final DeferredHolder<SoundEvent, SoundEvent> HELLFIRE_FIRE =
            registerSound("hellfire_fire");
    public static final DeferredHolder<SoundEvent, SoundEvent> HELLFIRE_EXPLODE =
            registerSound("hellfire_explode");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHOCKWAVE =
            registerSound("shockwave");

    /**
     * Registers a variable-range event, so its hearing distance scales with playback volume
     * instead of a fixed range. Its location is ac130:<id>, which must match a sound definition in
     * the mod's resources.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> registerSound(String id) {
        return SOUNDS.register(id, () -> SoundEvent.createVariableRangeEvent(
                ResourceLocation.fromNamespaceAndPath("ac130", id)));
    }

    /**
     * Only holds static registrations and is never instantiated.
     */
    private ModSounds() {
    }
}
