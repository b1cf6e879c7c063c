/*
 * Declares the mod's sound events in a Forge DeferredRegister under the "ac130" namespace: intro
 * and flight loop, Bofors spin-up, fire and spin-down, the C105 shot with three explosion
 * variants, the Hellfire launch and explosion, and a shockwave. Suppliers only build each event
 * when the register fires, so SOUNDS must be attached to the mod event bus before any entry here
 * is read.
 */
package com.elmenix.ac130.effects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Reading SOUNDS initializes the class, which runs every register call below in declaration order,
 * so all entries are queued before the register fires.
 */
public final class Sounds {

    /**
     * Each register key equals the path of its ResourceLocation and both use this namespace, so
     * registry name and event id match.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
        DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "ac130");

    // ── Intro / flight ────────────────────────────────────────
    public static final RegistryObject<SoundEvent> ELMENIX_INTRO =
        SOUNDS.register("elmenix_intro",
            () -> SoundEvent.m_262824_(new ResourceLocation("ac130", "elmenix_intro")));

    public static final RegistryObject<SoundEvent> FLIGHT_LOOP =
        SOUNDS.register("flight_loop",
            () -> SoundEvent.m_262824_(new ResourceLocation("ac130", "flight_loop")));

    // ── Bofors ────────────────────────────────────────────────
    public static final RegistryObject<SoundEvent> BOFORS_SPINUP =
        SOUNDS.register("bofors_spinup",
            () -> SoundEvent.m_262824_(new ResourceLocation("ac130", "bofors_spinup")));

    public static final RegistryObject<SoundEvent> BOFORS_FIRE =
        SOUNDS.register("bofors_fire",
            () -> SoundEvent.m_262824_(new ResourceLocation("ac130", "bofors_fire")));

    public static final RegistryObject<SoundEvent> BOFORS_SPINDOWN =
        SOUNDS.register("bofors_spindown",
            () -> SoundEvent.m_262824_(new ResourceLocation("ac130", "bofors_spindown")));

    // ── C105 cannon ───────────────────────────────────────────
    public static final RegistryObject<SoundEvent> C105_FIRE =
        SOUNDS.register("c105_fire",
            () -> SoundEvent.m_262824_(new ResourceLocation("ac130", "c105_fire")));

    // Three C105 explosion variants.
    public static final RegistryObject<SoundEvent> C105_EXPLODE1 =
        SOUNDS.register("c105_explode1",
            () -> SoundEvent.m_262824_(new ResourceLocation("ac130", "c105_explode1")));
    /**
     * The variants share one pattern; nothing here chooses among them.
     */
    public static final RegistryObject<SoundEvent> C105_EXPLODE2 =
        SOUNDS.register("c105_explode2",
            () -> SoundEvent.m_262824_(new ResourceLocation("ac130", "c105_explode2")));
    public static final RegistryObject<SoundEvent> C105_EXPLODE3 =
        SOUNDS.register("c105_explode3",
            () -> SoundEvent.m_262824_(new ResourceLocation("ac130", "c105_explode3")));

    // ── Hellfire missile ──────────────────────────────────────
    public static final RegistryObject<SoundEvent> HELLFIRE_FIRE =
        SOUNDS.register("hellfire_fire",
            () -> SoundEvent.m_262824_(new ResourceLocation("ac130", "hellfire_fire")));

    public static final RegistryObject<SoundEvent> HELLFIRE_EXPLODE =
        SOUNDS.register("hellfire_explode",
            () -> SoundEvent.m_262824_(new ResourceLocation("ac130", "hellfire_explode")));

    // ── Shockwave ─────────────────────────────────────────────
    public static final RegistryObject<SoundEvent> SHOCKWAVE =
        SOUNDS.register("shockwave",
            () -> SoundEvent.m_262824_(new ResourceLocation("ac130", "shockwave")));

    /**
     * Only static registrations are held, so no instances are made.
     */
    private Sounds() {}
}
