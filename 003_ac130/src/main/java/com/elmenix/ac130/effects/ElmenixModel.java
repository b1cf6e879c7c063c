package com.elmenix.ac130.effects;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * The AC-130 airframe, built from cubes. The fuselage runs along the Z axis
 * and the wings extend along X. Parts are grouped by tint so each group is
 * drawn in a single colour.
 */
public class ElmenixModel {

    public static final ModelLayerLocation LAYER_LOCATION =
            new ModelLayerLocation(new ResourceLocation("ac130", "elmenix"), "main");

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("ac130", "textures/entity/elmenix.png");

    public static final float SCALE = 4.0F;

    // ---------------------------------------------------------------------
    // Proportions (pixels)
    // ---------------------------------------------------------------------
    private static final float HULL_RADIUS = 35.0f;      // fuselage half-width

    private static final float[] PROP_X_POSITIONS = {-158.0f, -78.0f, 78.0f, 158.0f};
    private static final float PROP_Z = 152.0f;          // propeller hub Z
    private static final float PROP_Y = -44.0f;          // propeller hub height / nacelle axis
    private static final int   BLADE_COUNT = 6;

    // ---------------------------------------------------------------------
    // Cube parts, each rendered with its own tint. All at the zero pose.
    // ---------------------------------------------------------------------
    private final ModelPart body;    // light grey — airframe, wings, tail
    private final ModelPart dark;    // mid grey — nacelles, nose cone, details
    private final ModelPart glass;   // dark blue-grey — cockpit windows
    private final ModelPart guns;    // graphite — guns and mounts
    private final ModelPart[] props = new ModelPart[4];     // blade sets, spun about Z
    private final ModelPart[] propTips = new ModelPart[4];  // blade tips, spun with the blades

    /**
     * Child names must match those added in createBodyLayer and addPropellers.
     */
    public ElmenixModel(ModelPart root) {
        this.body  = root.m_171324_("body");
        this.dark  = root.m_171324_("dark");
        this.glass = root.m_171324_("glass");
        this.guns  = root.m_171324_("guns");
        // The count of 4 is tied to PROP_X_POSITIONS and to the sizes of props and propTips.
        for (int i = 0; i < 4; i++) {
            this.props[i] = root.m_171324_("prop" + i);
            this.propTips[i] = root.m_171324_("prop_tip" + i);
        }
    }

    // =====================================================================
    // Mesh construction
    // =====================================================================

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("body", createBodyCubes(), PartPose.f_171404_);
        root.m_171599_("dark", createDarkCubes(), PartPose.f_171404_);
        root.m_171599_("glass", createGlassCubes(), PartPose.f_171404_);
        root.m_171599_("guns", createGunCubes(), PartPose.f_171404_);
        addPropellers(root);
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    // ---------------------------------------------------------------------
    // Primitives: thin horizontal slices approximate round solids.
    // ---------------------------------------------------------------------

    /** One round fuselage section between {@code z0} and {@code z1}, built as
     *  horizontal slabs whose half-width follows a circle of the given radius.
     *  A positive {@code bottomFlare} keeps the lower half at least
     *  {@code radius * bottomFlare * 2.6} wide for a flatter belly. Slabs
     *  narrower than 0.6 px are skipped. */
    private static CubeListBuilder addFuselageSlices(CubeListBuilder cubes,
                                                     float z0, float z1, float yCenter,
                                                     float radius, int slices, float bottomFlare) {
        // Slab height splits the diameter evenly, e.g. radius 35 over 12 slices gives 5.83 px.
        // With zero or negative slices the loop never runs and the builder comes back unchanged.
        float sliceH = 2.0f * radius / slices;
        for (int i = 0; i < slices; i++) {
            float y0 = yCenter - radius + i * sliceH;
            float dy = y0 + sliceH * 0.5f - yCenter;
            // Measured from each slab's mid-height. The clamp to 1 keeps the square root's
            // argument from going negative.
            float t = Math.min(1.0f, Math.abs(dy) / radius);
            float hw = radius * (float) Math.sqrt(Math.max(0.0, 1.0 - t * t));
            if (dy > 0.0f && bottomFlare > 0.0f) {
                // Positive dy is the lower half. Example: radius 35 with flare 0.14 keeps those
                // slabs at least 12.74 px half-width.
                hw = Math.max(hw, radius * bottomFlare * 2.6f);  // keep the lower fuselage wide
            }
            if (!(hw < 0.6f)) {
                cubes = cubes.m_171481_(-hw, y0, z0, hw * 2.0f, sliceH, z1 - z0);
            }
        }
        // Returns the builder it was given, which may be the same object, so callers can chain.
        return cubes;
    }

    /** Tapered hull section from {@code zA} to {@code zB}: split into
     *  {@code segments} round sections whose centre height and radius are
     *  interpolated linearly from ({@code yA}, {@code rA}) to
     *  ({@code yB}, {@code rB}). */
    private static CubeListBuilder addHullSection(CubeListBuilder cubes,
                                                  float zA, float zB, float yA, float yB,
                                                  float rA, float rB, int segments, int slices) {
        for (int i = 0; i < segments; i++) {
            // t0 and t1 are fractions of the run. With 6 segments from 185 to 232, each segment is
            // about 7.83 px long.
            float t0 = (float) i / segments;
            float t1 = (float) (i + 1) / segments;
            float z0 = zA + (zB - zA) * t0;
            float z1 = zA + (zB - zA) * t1;
            // Centre height and radius are sampled at the segment midpoint. Example: the first
            // nose segment gets radius 35 + (15 - 35) / 12 ≈ 33.3.
            float tm = (t0 + t1) * 0.5f;
            // zB may be less than zA, as in the tail run from -180 to -250. Ordering the ends
            // keeps each section's depth positive.
            cubes = addFuselageSlices(cubes, Math.min(z0, z1), Math.max(z0, z1),
                    yA + (yB - yA) * tm, rA + (rB - rA) * tm, slices, 0.0f);
        }
        return cubes;
    }

    /** Wing panel spanning {@code x}..{@code x + width}, from {@code zFront}
     *  back to {@code zBack}, with a thinner leading edge and a tapering
     *  trailing edge. */
    private static CubeListBuilder addWingPlate(CubeListBuilder cubes, float x, float width,
                                               float zFront, float zBack, float y, float thickness) {
        // The chord is positive only if zFront > zBack. The main slab gets the remaining 51% of
        // it, e.g. 44.88 of an 88 px chord.
        float chord = zFront - zBack;
        float leadLen = chord * 0.15f;
        float trailLen = chord * 0.34f;
        cubes = cubes.m_171481_(x, y, zBack + trailLen, width, thickness, chord - leadLen - trailLen);
        float leadH = thickness * 0.6f;
        // The leading strip is 60% as thick and centred on the main slab.
        cubes = cubes.m_171481_(x, y + (thickness - leadH) * 0.5f, zFront - leadLen, width, leadH, leadLen);
        float trailH = thickness * 0.44f;
        cubes = cubes.m_171481_(x, y + (thickness - trailH) * 0.45f, zBack + trailLen * 0.35f, width, trailH,
                trailLen * 0.65f);
        // The 1.5 px floor applies to thin panels: a thickness of 6 would otherwise give 1.2.
        float edgeH = Math.max(1.5f, thickness * 0.2f);
        return cubes.m_171481_(x, y + (thickness - edgeH) * 0.42f, zBack, width, edgeH, trailLen * 0.35f);
    }

    /** Round engine nacelle centred on {@code x} at the propeller hub height,
     *  from {@code z0} to {@code z1}. */
    private static CubeListBuilder addNacelle(CubeListBuilder cubes, float x, float z0, float z1,
                                              float radius, int slices) {
        float sliceH = 2.0f * radius / slices;
        for (int i = 0; i < slices; i++) {
            float y0 = PROP_Y - radius + i * sliceH;
            // Sliced around PROP_Y, so every nacelle's axis lines up with the propeller hubs.
            float t = Math.min(1.0f, Math.abs(y0 + sliceH * 0.5f - PROP_Y) / radius);
            float hw = radius * (float) Math.sqrt(Math.max(0.0, 1.0 - t * t));
            if (!(hw < 0.6f)) {
                cubes = cubes.m_171481_(x - hw, y0, z0, hw * 2.0f, sliceH, z1 - z0);
            }
        }
        return cubes;
    }

    // =====================================================================
    // Body parts
    // =====================================================================

    /** Airframe: fuselage, wings, wing fairings, tailplane, fin, gear
     *  sponsons and doors. */
    private static CubeListBuilder createBodyCubes() {
        // ------------------- fuselage: main body, nose taper, raised tail
        CubeListBuilder b = addFuselageSlices(CubeListBuilder.m_171558_().m_171514_(0, 0),
                -180.0f, 185.0f, 0.0f, HULL_RADIUS, 12, 0.14f);
        // The nose run ends at 232, where the nose cone in createDarkCubes begins.
        b = addHullSection(b, 185.0f, 232.0f, 0.0f, 5.0f, HULL_RADIUS, 15.0f, 6, 10)
                .m_171481_(-19.0f, -41.0f, 168.0f, 38.0f, 8.0f, 46.0f)
                .m_171481_(-13.0f, -44.0f, 176.0f, 26.0f, 4.0f, 32.0f);
        b = addHullSection(b, -180.0f, -250.0f, 0.0f, -26.0f, HULL_RADIUS, 13.0f, 6, 10)
                .m_171481_(-26.0f, -6.0f, -232.0f, 52.0f, 8.0f, 52.0f)
                // wing root fairing
                .m_171481_(-46.0f, -50.0f, -48.0f, 92.0f, 16.0f, 92.0f)
                .m_171481_(-40.0f, -53.0f, -40.0f, 80.0f, 6.0f, 76.0f)
                .m_171481_(-49.0f, -44.0f, -40.0f, 98.0f, 10.0f, 76.0f);

        // ------------------- wings: centre panel, then mirrored outer panels
        b = addWingPlate(b, -46.0f, 92.0f, 44.0f, -44.0f, -50.0f, 15.0f);
        // Each row is x, width, zFront, zBack, y, thickness. Each panel starts where the previous
        // one ends (46+90=136, 136+80=216, 216+70=286), and the last ends at 332, where the wing
        // tip starts.
        for (float[] panel : new float[][]{{46.0f, 90.0f, 42.0f, -42.0f, -49.0f, 13.0f},
                {136.0f, 80.0f, 37.0f, -36.0f, -50.0f, 10.0f}, {216.0f, 70.0f, 31.0f, -28.0f, -51.5f, 8.0f},
                {286.0f, 46.0f, 25.0f, -21.0f, -53.0f, 6.0f}}) {
            // The mirror starts at -(x + width), so 46..136 becomes -136..-46.
            b = addWingPlate(addWingPlate(b, panel[0], panel[1], panel[2], panel[3], panel[4], panel[5]),
                    -panel[0] - panel[1], panel[1], panel[2], panel[3], panel[4], panel[5]);
        }

        // wing tips
        b = b.m_171481_(332.0f, -52.0f, -17.0f, 10.0f, 4.0f, 38.0f)
                .m_171481_(-342.0f, -52.0f, -17.0f, 10.0f, 4.0f, 38.0f);

        // flap strips along the trailing edge
        for (int s = -1; s <= 1; s += 2) {
            // Left x values mirror the right ones the same way, e.g. -(240 + 78) = -318.
            b = b.m_171481_(s > 0 ? 46.0f : -136.0f, -45.0f, -56.0f, 90.0f, 7.0f, 16.0f)
                    .m_171481_(s > 0 ? 136.0f : -216.0f, -46.5f, -48.0f, 80.0f, 6.0f, 14.0f)
                    .m_171481_(s > 0 ? 240.0f : -318.0f, -49.5f, -38.0f, 78.0f, 5.0f, 12.0f);
        }

        // ------------------- horizontal tailplane
        b = addWingPlate(b, -74.0f, 148.0f, -188.0f, -242.0f, -34.0f, 10.0f);
        for (int s = -1; s <= 1; s += 2) {
            // -128 mirrors 74..128.
            float x = s > 0 ? 74.0f : -128.0f;
            b = addWingPlate(b, x, 54.0f, -192.0f, -238.0f, -33.0f, 8.0f)
                    .m_171481_(x, -31.5f, -252.0f, 54.0f, 5.0f, 14.0f);
        }

        // ------------------- elevator strip and vertical fin
        b = b.m_171481_(-74.0f, -32.5f, -256.0f, 148.0f, 6.0f, 16.0f)
                .m_171481_(-4.0f, -44.0f, -150.0f, 8.0f, 12.0f, 40.0f)
                .m_171481_(-4.5f, -56.0f, -190.0f, 9.0f, 22.0f, 42.0f)
                .m_171481_(-5.0f, -98.0f, -248.0f, 10.0f, 46.0f, 58.0f)
                .m_171481_(-4.5f, -128.0f, -244.0f, 9.0f, 32.0f, 48.0f)
                .m_171481_(-4.0f, -152.0f, -238.0f, 8.0f, 26.0f, 38.0f)
                .m_171481_(-3.5f, -162.0f, -234.0f, 7.0f, 11.0f, 30.0f)
                .m_171481_(-3.0f, -150.0f, -262.0f, 6.0f, 76.0f, 16.0f);

        // ------------------- landing gear sponsons with their wheels
        for (int s = -1; s <= 1; s += 2) {
            float x = s > 0 ? 40.0f : -40.0f;
            for (int i = 0; i < 5; i++) {
                // t takes the slab midpoints across [-1, 1]: -0.8, -0.4, 0, 0.4, 0.8.
                float t = ((i + 0.5f) / 5.0f - 0.5f) * 2.0f;
                // Depth follows a half circle plus 3, e.g. 12 at the outer slabs and 18 in the
                // middle.
                float depth = 15.0f * (float) Math.sqrt(Math.max(0.0, 1.0 - t * t)) + 3.0f;
                // The right side starts 6 px inboard and grows outward. The left side ends 6 px
                // inboard, so the two sides mirror.
                b = b.m_171481_(s > 0 ? x - 6.0f : x - depth + 6.0f, -8.0f + i * 7.0f, -66.0f, depth, 7.0f,
                        150.0f);
            }
            // 34..48 on the right mirrors -48..-34 on the left.
            float wheelX = s > 0 ? 34.0f : -48.0f;
            b = b.m_171481_(wheelX, -2.0f, 84.0f, 14.0f, 22.0f, 22.0f)
                    .m_171481_(wheelX, -2.0f, -88.0f, 14.0f, 22.0f, 22.0f);
        }

        // ------------------- side doors
        for (int s = -1; s <= 1; s += 2) {
            // 33..36 mirrors -36..-33.
            float x = s > 0 ? 33.0f : -36.0f;
            b = b.m_171481_(x, -18.0f, -150.0f, 3.0f, 34.0f, 30.0f)
                    .m_171481_(x, -22.0f, 96.0f, 3.0f, 20.0f, 22.0f);
        }
        return b.m_171481_(-13.0f, 28.0f, 130.0f, 26.0f, 10.0f, 44.0f);
    }

    /** Darker details: nose cone, engine nacelles and intakes, wing tip
     *  lights, antennas, and fuselage fairings. */
    private static CubeListBuilder createDarkCubes() {
        // nose cone
        CubeListBuilder d = addHullSection(CubeListBuilder.m_171558_().m_171514_(0, 0), 232.0f, 252.0f, 5.0f,
                8.0f, 15.0f, 5.0f, 4, 8);

        // one nacelle per propeller, tapering towards both ends
        for (float x : PROP_X_POSITIONS) {
            // Sections run -72..-20, -20..100, 100..132, 132..144 and 144..152, so the last one
            // ends at PROP_Z, the hub.
            d = addNacelle(addNacelle(addNacelle(addNacelle(addNacelle(d, x, -20.0f, 100.0f, 17.0f, 8),
                    x, 100.0f, 132.0f, 15.0f, 8), x, -72.0f, -20.0f, 13.0f, 6),
                    x, 132.0f, 144.0f, 9.0f, 6), x, 144.0f, 152.0f, 5.0f, 4)
                    .m_171481_(x - 7.0f, -56.0f, -80.0f, 14.0f, 11.0f, 20.0f)
                    .m_171481_(x - 10.0f, -20.0f, 60.0f, 20.0f, 7.0f, 26.0f);
        }

        // Same sizes at 340..344 and -344..-340, one per wing tip.
        d = d.m_171481_(340.0f, -40.0f, -4.0f, 4.0f, 5.0f, 10.0f)
                .m_171481_(-344.0f, -40.0f, -4.0f, 4.0f, 5.0f, 10.0f)
                .m_171481_(-1.5f, -46.0f, 60.0f, 3.0f, 10.0f, 18.0f)
                .m_171481_(-1.5f, -46.0f, -20.0f, 3.0f, 8.0f, 14.0f)
                .m_171481_(-1.5f, 34.0f, -40.0f, 3.0f, 8.0f, 20.0f)
                .m_171481_(-8.0f, -44.0f, 120.0f, 16.0f, 6.0f, 18.0f);
        for (int s = -1; s <= 1; s += 2) {
            // 22..34 mirrors -34..-22.
            d = d.m_171481_(s > 0 ? 22.0f : -34.0f, 30.0f, -120.0f, 12.0f, 6.0f, 34.0f);
        }
        for (int s = -1; s <= 1; s += 2) {
            for (int i = 0; i < 2; i++) {
                // 38..50 mirrors -50..-38. The two pieces per side sit 46 px apart in Z.
                d = d.m_171481_(s > 0 ? 38.0f : -50.0f, 22.0f, -30.0f + i * 46.0f, 12.0f, 14.0f, 26.0f);
            }
        }
        return d;
    }

    /** Cockpit windscreen, side windows and a single port-side window. */
    private static CubeListBuilder createGlassCubes() {
        CubeListBuilder g = CubeListBuilder.m_171558_().m_171514_(0, 0)
                .m_171481_(-20.0f, -36.0f, 208.0f, 40.0f, 14.0f, 6.0f)
                .m_171481_(-25.0f, -34.0f, 198.0f, 50.0f, 15.0f, 12.0f)
                .m_171481_(-17.0f, -42.5f, 196.0f, 34.0f, 5.0f, 14.0f);
        for (int s = -1; s <= 1; s += 2) {
            // 26..32 mirrors -32..-26.
            g = g.m_171481_(s > 0 ? 26.0f : -32.0f, -34.0f, 176.0f, 6.0f, 13.0f, 30.0f);
        }
        return g.m_171481_(-30.0f, -22.0f, 186.0f, 5.0f, 11.0f, 14.0f);
    }

    /** Chin turret and the port-side gun mounts and barrels. */
    private static CubeListBuilder createGunCubes() {
        CubeListBuilder g = CubeListBuilder.m_171558_().m_171514_(0, 0);
        // rounded chin turret, stacked in five layers
        for (int i = 0; i < 5; i++) {
            // Same five midpoints as the sponsons, so the turret is widest in its middle layer (26
            // px).
            float t = ((i + 0.5f) / 5.0f - 0.5f) * 2.0f;
            float width = 26.0f * (float) Math.sqrt(Math.max(0.0, 1.0 - t * t));
            // Each layer is centred 4 px left of the axis and is 4 px deeper than it is wide.
            g = g.m_171481_(-width * 0.5f - 4.0f, 16.0f + i * 6.4f, 178.0f, width, 6.4f, width + 4.0f);
        }
        return g.m_171481_(-46.0f, 2.0f, 120.0f, 16.0f, 18.0f, 20.0f)
                .m_171481_(-50.0f, 6.0f, 126.0f, 6.0f, 10.0f, 10.0f)
                .m_171481_(-40.0f, -10.0f, 26.0f, 8.0f, 30.0f, 42.0f)
                .m_171481_(-56.0f, -4.0f, 34.0f, 18.0f, 18.0f, 26.0f)
                .m_171481_(-58.0f, -8.0f, 40.0f, 10.0f, 8.0f, 14.0f)
                .m_171481_(-78.0f, 0.0f, 44.0f, 24.0f, 10.0f, 10.0f)
                .m_171481_(-92.0f, 1.5f, 45.5f, 16.0f, 7.0f, 7.0f)
                .m_171481_(-100.0f, 0.0f, 44.0f, 10.0f, 10.0f, 10.0f)
                .m_171481_(-99.0f, 2.5f, 41.0f, 8.0f, 5.0f, 3.0f)
                .m_171481_(-99.0f, 2.5f, 51.0f, 8.0f, 5.0f, 3.0f)
                .m_171481_(-54.0f, 12.0f, 20.0f, 12.0f, 10.0f, 16.0f)
                .m_171481_(-46.0f, 20.0f, 30.0f, 8.0f, 8.0f, 12.0f)
                .m_171481_(-40.0f, -14.0f, -136.0f, 8.0f, 38.0f, 52.0f)
                .m_171481_(-60.0f, -8.0f, -128.0f, 22.0f, 26.0f, 36.0f)
                .m_171481_(-64.0f, -12.0f, -122.0f, 12.0f, 10.0f, 18.0f)
                .m_171481_(-86.0f, -3.0f, -120.0f, 26.0f, 14.0f, 14.0f)
                .m_171481_(-100.0f, -1.5f, -118.5f, 16.0f, 11.0f, 11.0f)
                .m_171481_(-108.0f, -4.0f, -121.0f, 10.0f, 16.0f, 16.0f)
                .m_171481_(-107.0f, 0.0f, -125.0f, 8.0f, 8.0f, 4.0f)
                .m_171481_(-107.0f, 0.0f, -109.0f, 8.0f, 8.0f, 4.0f)
                .m_171481_(-58.0f, 14.0f, -116.0f, 16.0f, 10.0f, 34.0f)
                .m_171481_(-58.0f, -14.0f, -116.0f, 16.0f, 8.0f, 34.0f)
                .m_171481_(-52.0f, -6.0f, -160.0f, 14.0f, 24.0f, 28.0f)
                .m_171481_(-44.0f, 6.0f, -190.0f, 10.0f, 22.0f, 30.0f)
                .m_171481_(-42.0f, 22.0f, -150.0f, 8.0f, 8.0f, 14.0f)
                .m_171481_(-38.0f, -2.0f, -80.0f, 6.0f, 20.0f, 60.0f)
                .m_171481_(-38.0f, -6.0f, 0.0f, 5.0f, 14.0f, 18.0f);
    }

    // =====================================================================
    // Propellers
    // =====================================================================

    /** Adds a blade part and a blade-tip part for each propeller, pivoted on
     *  the hub so they can be spun about Z. Each carries one child per blade,
     *  rotated evenly around the hub. */
    private static void addPropellers(PartDefinition root) {
        for (int i = 0; i < 4; i++) {
            float x = PROP_X_POSITIONS[i];
            // The parent holds no cubes and is placed at the hub. Rotating it therefore spins
            // every child blade about the hub axis.
            PartDefinition blades = root.m_171599_("prop" + i, CubeListBuilder.m_171558_(),
                    PartPose.m_171419_(x, PROP_Y, PROP_Z));
            // The tips get the same pivot and the same per-blade angles as the blades, so they
            // stay aligned when both are given the same rotation.
            PartDefinition tips = root.m_171599_("prop_tip" + i, CubeListBuilder.m_171558_(),
                    PartPose.m_171419_(x, PROP_Y, PROP_Z));
            for (int blade = 0; blade < BLADE_COUNT; blade++) {
                // Even spacing: 6 blades give steps of 2π/6 ≈ 1.047 rad.
                float angle = (float) (blade * 2.0 * Math.PI / BLADE_COUNT);
                blades.m_171599_("b" + blade,
                        CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-5.0f, -14.0f, -2.5f, 10.0f, 10.0f, 5.0f)
                                .m_171481_(-4.5f, -23.0f, -2.0f, 9.0f, 9.0f, 4.0f)
                                .m_171481_(-3.0f, -30.0f, -1.5f, 8.0f, 7.0f, 3.0f),
                        PartPose.m_171423_(0.0f, 0.0f, 0.0f, 0.0f, 0.0f, angle));
                tips.m_171599_("t" + blade,
                        CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-1.5f, -33.5f, -1.5f, 7.0f, 4.0f, 3.0f),
                        PartPose.m_171423_(0.0f, 0.0f, 0.0f, 0.0f, 0.0f, angle));
            }
        }
    }

    // =====================================================================
    // Render
    // =====================================================================

    /** Draws all parts with their tints; {@code propellerAngle} is the
     *  propeller rotation in degrees. */
    public void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight, float propellerAngle) {
        // Every part draws through this one consumer, so the tint arguments alone set each group's
        // colour.
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110446_(TEXTURE));
        int overlay = OverlayTexture.f_118083_;
        body.m_104306_(poseStack, consumer, packedLight, overlay, 0.62f, 0.63f, 0.66f, 1.0f);
        dark.m_104306_(poseStack, consumer, packedLight, overlay, 0.42f, 0.43f, 0.46f, 1.0f);
        guns.m_104306_(poseStack, consumer, packedLight, overlay, 0.3f, 0.31f, 0.33f, 1.0f);
        glass.m_104306_(poseStack, consumer, packedLight, overlay, 0.16f, 0.19f, 0.24f, 1.0f);
        // Degrees to radians, e.g. 90 gives about 1.5708.
        float radians = propellerAngle * 0.017453292f;
        for (int i = 0; i < 4; i++) {
            // The rotation is written on every call, before drawing, so each frame uses the
            // current propellerAngle.
            props[i].f_104205_ = radians;
            // Tips get the same value as the blades so they turn together.
            propTips[i].f_104205_ = radians;
            props[i].m_104306_(poseStack, consumer, packedLight, overlay, 0.2f, 0.2f, 0.22f, 1.0f);
            propTips[i].m_104306_(poseStack, consumer, packedLight, overlay, 0.92f, 0.78f, 0.16f, 1.0f);
        }
    }
}
