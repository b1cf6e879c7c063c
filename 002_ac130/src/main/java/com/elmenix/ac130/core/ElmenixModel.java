/*
 * Builds and draws a large aircraft model for the Minecraft client out of many axis-aligned boxes,
 * approximating round sections by slicing circles into stacked boxes. createBodyLayer assembles a
 * mesh with four static children (body, dark, glass, guns) plus eight propeller containers named
 * "prop0".."prop3" and "prop_tip0".."prop_tip3". The constructor looks up those same names on the
 * baked root, so the names in createBodyLayer and addPropellers must match the lookups. render
 * draws every part into one solid-entity buffer with a per-group tint, setting both propeller
 * containers' zRot from a degree angle first.
 */
package com.elmenix.ac130.core;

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

public class ElmenixModel {
    public static final ModelLayerLocation layerLocation =
        new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("ac130", "elmenix"), "main");

    /**
     * Every cube list starts at texOffs(0, 0), so all parts sample the same texture region and
     * their colours come from the tints passed in render.
     */
    private static final ResourceLocation texture =
        ResourceLocation.fromNamespaceAndPath("ac130", "textures/entity/elmenix.png");

    /** Scale multiplier for the model. */
    public static final float scale = 4.0f;

    /** Half-width of the fuselage cross-section. */
    private static final float bodyHalfWidth = 35.0f;
    /**
     * Propeller pivot X offsets: outboard and inboard on each side.
     */
    private static final float[] propXOffsets = {-158f, -78f, 78f, 158f};

    /** Propeller pivot Z offset. */
    private static final float propZOffset  = 152.0f;

    /** Propeller pivot Y offset, matching the nacelle centre line. */
    private static final float propYOffset  = -44f;

    /**
     * Blades are spaced 2π / bladeCount apart, so six gives 60 degrees between neighbours.
     */
    private static final int bladeCount = 6;

    private final ModelPart bodyPart;
    private final ModelPart darkPart;
    private final ModelPart glassPart;
    private final ModelPart gunsPart;
    /**
     * Both arrays are indexed like propXOffsets (index 0 is x = -158, 3 is x = 158); their length
     * of 4 is repeated in the constructor, addPropellers and render loops.
     */
    private final ModelPart[] propParts = new ModelPart[4];  // one container per propeller
    private final ModelPart[] propTipParts = new ModelPart[4];

    /**
     * Each getChild name must exist in the layer built by createBodyLayer; a name added or renamed
     * on one side only breaks the lookup.
     */
    public ElmenixModel(ModelPart root) {
        bodyPart = root.getChild("body");
        darkPart = root.getChild("dark");
        glassPart = root.getChild("glass");
        gunsPart = root.getChild("guns");
        for (int i = 0; i < 4; i++) {
            propParts[i] = root.getChild("prop" + i);
            propTipParts[i] = root.getChild("prop_tip" + i);
        }
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        root.addOrReplaceChild("body", createFuselageCubes(), PartPose.ZERO);
        root.addOrReplaceChild("dark", createDarkCubes(), PartPose.ZERO);
        root.addOrReplaceChild("glass", createGlassCubes(), PartPose.ZERO);
        root.addOrReplaceChild("guns", createGunCubes(), PartPose.ZERO);

        // Four propeller containers at fixed pivots; their zRot is set in render().
        addPropellers(root);

        // The 64 by 64 texture size applies to every part, all of which use UV offset (0, 0).
        return LayerDefinition.create(mesh, 64, 64);
    }

    /**
     * Approximates a horizontal cylinder along Z, centred on x = 0, by stacking `slices` boxes in
     * Y, each as wide as the circle at the slice centre. Example with halfHeight 35 and 12 slices:
     * sliceHeight is 70 / 12 ≈ 5.83, slice 0 centres at ≈ -32.08, t ≈ 0.917 and half-width ≈ 35 ×
     * 0.40 ≈ 14.0. On the positive-Y side the half-width is raised to at least halfHeight ×
     * topEmphasis × 2.6; addCurvedSection passes 0, which disables this.
     */
    private static CubeListBuilder addVerticalSlices(CubeListBuilder builder, float minZ, float maxZ, float centerY, float halfHeight, int slices, float topEmphasis) {
        float sliceHeight = halfHeight * 2.0f / (float)slices;
        for (int i = 0; i < slices; i++) {
            float sliceMin = centerY - halfHeight + sliceHeight * i;
            float sliceCenter = sliceMin + sliceHeight * 0.5f;
            float yOff = Math.abs(sliceCenter - centerY);
            float t = Math.min(1.0f, yOff / halfHeight);
            float sphere = halfHeight * (float)Math.sqrt(Math.max(0.0, 1.0 - t * t));

            if (sliceCenter > centerY && topEmphasis > 0.0f) {
                sphere = Math.max(sphere, halfHeight * topEmphasis * 2.6f);
            }

            // Slices whose half-width falls under 0.6 are dropped rather than emitted as near-zero
            // boxes.
            if (sphere < 0.6f) {
                continue;
            }

            builder = builder.addBox(-sphere, sliceMin, minZ, sphere * 2.0f, sliceHeight, maxZ - minZ);
        }
        return builder;
    }

    /**
     * Splits z0..z1 into `steps` segments and gives each a centre height and radius interpolated
     * linearly at the segment midpoint. z1 may be smaller than z0, as in the tail call from -180
     * to -250, because minZ and maxZ are reordered. Example from the nose call (185 to 232, 6
     * steps): segment 0 spans 185..192.83, its midpoint t is 1/12, so halfHeight = 35 − 20/12 ≈
     * 33.33 and centreY ≈ 0.42.
     */
    private static CubeListBuilder addCurvedSection(CubeListBuilder builder, float z0, float z1, float centerY0, float centerY1, float halfHeight0, float halfHeight1, int steps, int slices) {
        for (int i = 0; i < steps; ++i) {
            float t0 = i / (float)steps;
            float t1 = (i + 1) / (float)steps;
            float s0 = z0 + (z1 - z0) * t0;
            float s1 = z0 + (z1 - z0) * t1;
            float minZ = Math.min(s0, s1);
            float maxZ = Math.max(s0, s1);
            float centerY = centerY0 + (centerY1 - centerY0) * ((t0 + t1) * 0.5f);
            float halfHeight = halfHeight0 + (halfHeight1 - halfHeight0) * ((t0 + t1) * 0.5f);
            builder = addVerticalSlices(builder, minZ, maxZ, centerY, halfHeight, slices, 0.0f);
        }
        return builder;
    }

    /**
     * Emits four boxes that tile z1..z0 end to end, each one spanning the full range from x0 with
     * x1 as its width. Depths are core 0.35c, core 0.65c, the middle and shell s, where c is 0.34
     * and s is 0.15 of the depth, with heights max(1.5, 0.2·thickness), 0.44, 1 and 0.6 of
     * thickness. z0 must exceed z1, otherwise the depths go negative. Example with z0 44 and z1
     * -44: the boxes cover -44..-33.53, -33.53..-14.08, -14.08..30.8 and 30.8..44.
     */
    private static CubeListBuilder addRibbedPanel(CubeListBuilder builder, float x0, float x1, float z0, float z1, float topY, float thickness) {
        float panelDepth = z0 - z1;
        float shellDepth = panelDepth * 0.15f;
        float coreDepth = panelDepth * 0.34f;

        builder = builder.addBox(x0, topY, z1 + coreDepth, x1, thickness, panelDepth - shellDepth - coreDepth);
        builder = builder.addBox(x0, topY + (thickness - thickness * 0.6f) * 0.5f, z0 - shellDepth * 1.0f, x1, thickness * 0.6f, shellDepth);
        builder = builder.addBox(x0, topY + (thickness - thickness * 0.44f) * 0.45f, z1 + coreDepth * 0.35f, x1, thickness * 0.44f, coreDepth * 0.65f);
        builder = builder.addBox(x0, topY + (thickness - Math.max(1.5f, thickness * 0.2f)) * 0.42f, z1, x1, Math.max(1.5f, thickness * 0.2f), coreDepth * 0.35f);
        return builder;
    }

    private static CubeListBuilder createFuselageCubes() {
        CubeListBuilder builder = CubeListBuilder.create().texOffs(0, 0);
        // Main fuselage cylinder with a raised top, then tapered sections at both ends.
        builder = addVerticalSlices(builder, -180f, 185f, 0f, 35f, 12, 0.14f);
        builder = addCurvedSection(builder, 185f, 232f, 0f, 5f, 35f, 15f, 6, 10);
        builder = builder.addBox(-19f, -41f, 168f, 38f, 8f, 46f);
        builder = builder.addBox(-13f, -44f, 176f, 26f, 4f, 32f);
        builder = addCurvedSection(builder, -180f, -250f, 0f, -26f, 35f, 13f, 6, 10);
        builder = builder.addBox(-26f, -6f, -232f, 52f, 8f, 52f);
        builder = builder.addBox(-46f, -50f, -48f, 92f, 16f, 92f);
        builder = builder.addBox(-40f, -53f, -40f, 80f, 6f, 76f);
        builder = builder.addBox(-49f, -44f, -40f, 98f, 10f, 76f);
        builder = addRibbedPanel(builder, -46f, 92f, 44f, -44f, -50f, 15f);

        // Each entry: x, width, z0, z1, topY, thickness; mirrored onto the other side.
        float[][] fuselageSlices = {
            {46f, 90f, 42f, -42f, -49f, 13f},
            {136f, 80f, 37f, -36f, -50f, 10f},
            {216f, 70f, 31f, -28f, -51.5f, 8f},
            {286f, 46f, 25f, -21f, -53f, 6f}
        };

        for (float[] slice : fuselageSlices) {
            builder = addRibbedPanel(builder, slice[0], slice[1], slice[2], slice[3], slice[4], slice[5]);
            // The mirrored copy starts at -(x + width), so {46, 90} yields 46..136 on one side and
            // -136..-46 on the other. Each entry's x equals the previous x plus width (46, 136,
            // 216, 286), so the panels join edge to edge out to 332, where the end boxes below
            // begin.
            builder = addRibbedPanel(builder, -slice[1] - slice[0], slice[1], slice[2], slice[3], slice[4], slice[5]);
        }

        builder = builder.addBox(332f, -52f, -17f, 10f, 4f, 38f);
        builder = builder.addBox(-342f, -52f, -17f, 10f, 4f, 38f);

        for (int side = -1; side <= 1; side += 2) {
            // Negative-side positions are written out as -(x + width) of the positive box, for
            // example 46 + 90 gives -136 and 240 + 78 gives -318, which keeps the pairs mirror
            // images.
            float x = side > 0 ? 46f : -136f;
            builder = builder.addBox(x, -45f, -56f, 90f, 7f, 16f);
            builder = builder.addBox(side > 0 ? 136f : -216f, -46.5f, -48f, 80f, 6f, 14f);
            builder = builder.addBox(side > 0 ? 240f : -318f, -49.5f, -38f, 78f, 5f, 12f);
        }

        // The centre panel spans -74..74 and the side panels at 74 and -128 with width 54 extend
        // it to ±128.
        builder = addRibbedPanel(builder, -74f, 148f, -188f, -242f, -34f, 10f);
        for (int side = -1; side <= 1; side += 2) {
            float sideX = side > 0 ? 74f : -128f;
            builder = addRibbedPanel(builder, sideX, 54f, -192f, -238f, -33f, 8f);
            builder = builder.addBox(sideX, -31.5f, -252f, 54f, 5f, 14f);
        }
        builder = builder.addBox(-74f, -32.5f, -256f, 148f, 6f, 16f);

        // These narrow boxes sit centred on x = 0 (half-widths 3 to 5) and stack from y = -32 out
        // to y = -162 near the rear end of z.
        builder = builder.addBox(-4f, -44f, -150f, 8f, 12f, 40f);
        builder = builder.addBox(-4.5f, -56f, -190f, 9f, 22f, 42f);
        builder = builder.addBox(-5f, -98f, -248f, 10f, 46f, 58f);
        builder = builder.addBox(-4.5f, -128f, -244f, 9f, 32f, 48f);
        builder = builder.addBox(-4f, -152f, -238f, 8f, 26f, 38f);
        builder = builder.addBox(-3.5f, -162f, -234f, 7f, 11f, 30f);
        builder = builder.addBox(-3f, -150f, -262f, 6f, 76f, 16f);

        // Rounded side bulges built from five layers on each side.
        for (int side = -1; side <= 1; side += 2) {
            float sideX = side > 0 ? 40f : -40f;
            for (int i = 0; i < 5; i++) {
                // Centres t = 0.1, 0.3, 0.5, 0.7, 0.9 give taper = sqrt(1 − (2t − 1)²) of 0.6,
                // 0.92, 1, 0.92, 0.6, so widths run 12, 16.75, 18, 16.75, 12.
                float t = ((float)i + 0.5f) / 5.0f;
                float taper = (float)Math.sqrt(Math.max(0.0, 1.0 - ((t - 0.5f) * 2.0f) * ((t - 0.5f) * 2.0f)));
                float width = 3.0f + 15.0f * taper;
                // On the positive side boxes start at 34 and grow outward; on the negative side x
                // = -34 − width, so they end at -34 and mirror the positive side.
                builder = builder.addBox(side > 0 ? sideX - 6.0f : sideX - width + 6.0f, -8f + i * 7f, -66f, width, 7f, 150f);
            }

            builder = builder.addBox(side > 0 ? 34f : -48f, -2f, 84f, 14f, 22f, 22f);
            builder = builder.addBox(side > 0 ? 34f : -48f, -2f, -88f, 14f, 22f, 22f);
        }

        for (int side = -1; side <= 1; side += 2) {
            // The widths of 3 place the positive boxes at 33..36 and the negative ones at
            // -36..-33.
            float outerX = side > 0 ? 33f : -36f;
            builder = builder.addBox(outerX, -18f, -150f, 3f, 34f, 30f);
            builder = builder.addBox(outerX, -22f, 96f, 3f, 20f, 22f);
        }

        return builder.addBox(-13f, 28f, 130f, 26f, 10f, 44f);
    }

    private static CubeListBuilder createDarkCubes() {
        CubeListBuilder builder = CubeListBuilder.create().texOffs(0, 0);
        // Tapered nose section
        builder = addCurvedSection(builder, 232f, 252f, 5f, 8f, 15f, 5f, 4, 8);

        // Engine nacelles at each propeller position.
        for (float x : propXOffsets) {
            // The five calls tile z -72..152 with radii 13, 17, 15, 9 and 5, ending at
            // propZOffset, where the propellers pivot.
            builder = addNacelleSlices(builder, x, -20f, 100f, 17f, 8);
            builder = addNacelleSlices(builder, x, 100f, 132f, 15f, 8);
            builder = addNacelleSlices(builder, x, -72f, -20f, 13f, 6);
            builder = addNacelleSlices(builder, x, 132f, 144f, 9f, 6);
            builder = addNacelleSlices(builder, x, 144f, 152f, 5f, 4);

            builder = builder.addBox(x - 7f, -56f, -80f, 14f, 11f, 20f);
            builder = builder.addBox(x - 10f, -20f, 60f, 20f, 7f, 26f);
        }

        // The two boxes mirror each other at 340..344 and -344..-340.
        builder = builder.addBox(340f, -40f, -4f, 4f, 5f, 10f);
        builder = builder.addBox(-344f, -40f, -4f, 4f, 5f, 10f);
        builder = builder.addBox(-1.5f, -46f, 60f, 3f, 10f, 18f);
        builder = builder.addBox(-1.5f, -46f, -20f, 3f, 8f, 14f);
        builder = builder.addBox(-1.5f, 34f, -40f, 3f, 8f, 20f);
        builder = builder.addBox(-8f, -44f, 120f, 16f, 6f, 18f);
        for (int side = -1; side <= 1; side += 2) {
            builder = builder.addBox(side > 0 ? 22f : -34f, 30f, -120f, 12f, 6f, 34f);
        }
        for (int side = -1; side <= 1; side += 2) {
            for (int slot = 0; slot < 2; slot++) {
                float y = 22f;
                // Both slots reuse y = 22 and sit at z -30 and 16; the two sides span 38..50 and
                // -50..-38.
                builder = builder.addBox(side > 0 ? 38f : -50f, y, -30f + slot * 46f, 12f, 14f, 26f);
            }
        }
        return builder;
    }

    /** Round cross-section slices centred on x and on y = -44, spanning minZ..maxZ. */
    private static CubeListBuilder addNacelleSlices(CubeListBuilder builder, float centerX, float minZ, float maxZ, float radius, int slices) {
        float sliceHeight = radius * 2.0f / (float)slices;
        for (int i = 0; i < slices; i++) {
            float current = -44f - radius + sliceHeight * i;
            float sliceCenter = current + sliceHeight * 0.5f;
            float u = Math.abs(sliceCenter - -44f) / radius;
            float clamp = Math.min(1.0f, u);
            float sphere = radius * (float)Math.sqrt(Math.max(0.0, 1.0 - clamp * clamp));
            if (sphere < 0.6f) {
                continue;
            }
            builder = builder.addBox(centerX - sphere, current, minZ, sphere * 2.0f, sliceHeight, maxZ - minZ);
        }
        return builder;
    }

    private static CubeListBuilder createGlassCubes() {
        CubeListBuilder builder = CubeListBuilder.create().texOffs(0, 0);
        // Cockpit glass.
        builder = builder.addBox(-20f, -36f, 208f, 40f, 14f, 6f);
        builder = builder.addBox(-25f, -34f, 198f, 50f, 15f, 12f);
        builder = builder.addBox(-17f, -42.5f, 196f, 34f, 5f, 14f);

        // Side windows.
        for (int side = -1; side <= 1; side += 2) {
            // The pair mirrors at 26..32 and -32..-26.
            builder = builder.addBox(side > 0 ? 26f : -32f, -34f, 176f, 6f, 13f, 30f);
        }
        builder = builder.addBox(-30f, -22f, 186f, 5f, 11f, 14f);
        return builder;
    }

    private static CubeListBuilder createGunCubes() {
        CubeListBuilder builder = CubeListBuilder.create().texOffs(0, 0);

        // Rounded housing built from five layers.
        for (int i = 0; i < 5; i++) {
            // Slice centres t = 0.1 to 0.9 give widths 15.6, 23.84, 26, 23.84, 15.6, each centred
            // on x = -4 and deepened by 4, stacked 6.4 apart from y = 16.
            float t = ((float)i + 0.5f) / 5.0f;
            float taper = (float)Math.sqrt(Math.max(0.0, 1.0 - ((t - 0.5f) * 2.0f) * ((t - 0.5f) * 2.0f)));
            float width = 26.0f * taper;
            builder = builder.addBox(-(width * 0.5f) - 4.0f, 16f + i * 6.4f, 178f, width, 6.4f, width + 4f);
        }

        // Apart from the housing above, every gun box lies at negative x, so this assembly sits on
        // one side only.
        builder = builder.addBox(-46f, 2f, 120f, 16f, 18f, 20f);
        builder = builder.addBox(-50f, 6f, 126f, 6f, 10f, 10f);
        builder = builder.addBox(-40f, -10f, 26f, 8f, 30f, 42f);
        builder = builder.addBox(-56f, -4f, 34f, 18f, 18f, 26f);
        builder = builder.addBox(-58f, -8f, 40f, 10f, 8f, 14f);

        // Side gun barrel assembly.
        builder = builder.addBox(-78f, 0f, 44f, 24f, 10f, 10f);
        builder = builder.addBox(-92f, 1.5f, 45.5f, 16f, 7f, 7f);
        builder = builder.addBox(-100f, 0f, 44f, 10f, 10f, 10f);
        builder = builder.addBox(-99f, 2.5f, 41f, 8f, 5f, 3f);
        builder = builder.addBox(-99f, 2.5f, 51f, 8f, 5f, 3f);

        builder = builder.addBox(-54f, 12f, 20f, 12f, 10f, 16f);
        builder = builder.addBox(-46f, 20f, 30f, 8f, 8f, 12f);

        // Second side gun mount and barrel.
        builder = builder.addBox(-40f, -14f, -136f, 8f, 38f, 52f);
        builder = builder.addBox(-60f, -8f, -128f, 22f, 26f, 36f);
        builder = builder.addBox(-64f, -12f, -122f, 12f, 10f, 18f);

        builder = builder.addBox(-86f, -3f, -120f, 26f, 14f, 14f);
        builder = builder.addBox(-100f, -1.5f, -118.5f, 16f, 11f, 11f);
        builder = builder.addBox(-108f, -4f, -121f, 10f, 16f, 16f);

        builder = builder.addBox(-107f, 0f, -125f, 8f, 8f, 4f);
        builder = builder.addBox(-107f, 0f, -109f, 8f, 8f, 4f);

        builder = builder.addBox(-58f, 14f, -116f, 16f, 10f, 34f);
        builder = builder.addBox(-58f, -14f, -116f, 16f, 8f, 34f);
        builder = builder.addBox(-52f, -6f, -160f, 14f, 24f, 28f);
        builder = builder.addBox(-44f, 6f, -190f, 10f, 22f, 30f);
        builder = builder.addBox(-42f, 22f, -150f, 8f, 8f, 14f);

        builder = builder.addBox(-38f, -2f, -80f, 6f, 20f, 60f);
        builder = builder.addBox(-38f, -6f, 0f, 5f, 14f, 18f);

        return builder;
    }

    /**
     * Each propeller gets two containers at the same pivot so the blade roots and the tips can be
     * tinted differently in render. Both must receive the same zRot there to stay aligned.
     */
    private static void addPropellers(PartDefinition root) {
        for (int pair = 0; pair < 4; pair++) {
            float x = propXOffsets[pair];
            PartDefinition propContainer = root.addOrReplaceChild(
                "prop" + pair, CubeListBuilder.create(),
                PartPose.offset(x, propYOffset, propZOffset));
            PartDefinition propTipContainer = root.addOrReplaceChild(
                "prop_tip" + pair, CubeListBuilder.create(),
                PartPose.offset(x, propYOffset, propZOffset));

            for (int blade = 0; blade < bladeCount; blade++) {
                // Blade k is turned k × 60 degrees about Z, and its boxes extend along -Y from the
                // pivot, with the three root boxes covering y -30..-4.
                float angle = (float)(blade * 2.0 * Math.PI / bladeCount);
                propContainer.addOrReplaceChild("b" + blade,
                    CubeListBuilder.create()
                        .texOffs(0, 0)
                        .addBox(-5f, -14f, -2.5f, 10f, 10f, 5f)
                        .addBox(-4.5f, -23f, -2f, 9f, 9f, 4f)
                        .addBox(-3.0f, -30f, -1.5f, 8f, 7f, 3f),
                    PartPose.offsetAndRotation(0f, 0f, 0f, 0f, 0f, angle));
                // The tip box spans y -33.5..-29.5, overlapping the outermost blade box by 0.5.
                propTipContainer.addOrReplaceChild(
                    "t" + blade,
                    CubeListBuilder.create()
                        .texOffs(0, 0)
                        .addBox(-1.5f, -33.5f, -1.5f, 7f, 4f, 3f),
                    PartPose.offsetAndRotation(0f, 0f, 0f, 0f, 0f, angle));
            }
        }
    }

    /**
     * propellerAngle is in degrees. All parts share one solid-entity vertex consumer and differ
     * only by the packed tint, and every tint passes alpha 1.
     */
    public void render(PoseStack ms, MultiBufferSource buffers, int light, float propellerAngle) {
        VertexConsumer vc = buffers.getBuffer(RenderType.entitySolid(texture));
        int overlay = OverlayTexture.NO_OVERLAY;
        bodyPart.render(ms, vc, light, overlay, packArgb(0.62f, 0.63f, 0.66f, 1.0f));
        darkPart.render(ms, vc, light, overlay, packArgb(0.42f, 0.43f, 0.46f, 1.0f));
        gunsPart.render(ms, vc, light, overlay, packArgb(0.30f, 0.31f, 0.33f, 1.0f));
        glassPart.render(ms, vc, light, overlay, packArgb(0.16f, 0.19f, 0.24f, 1.0f));

        // The factor is π / 180, so 90 degrees becomes ≈ 1.5708 radians.
        float rad = propellerAngle * 0.017453292f;
        for (int i = 0; i < 4; i++) {
            // zRot is stored on the shared ModelPart and overwritten on every call, so the last
            // angle passed stays in effect until the next render.
            propParts[i].zRot = rad;
            propTipParts[i].zRot = rad;
            propParts[i].render(ms, vc, light, overlay, packArgb(0.20f, 0.20f, 0.22f, 1.0f));
            propTipParts[i].render(ms, vc, light, overlay, packArgb(0.92f, 0.78f, 0.16f, 1.0f));
        }
    }

    /**
     * Clamps each channel to 0..1, scales it to 0..255 with rounding and packs alpha, red, green
     * and blue from the high byte down. Example: (0.92, 0.78, 0.16, 1) gives red 235, green 199,
     * blue 41 and alpha 255. An alpha of 255 sets the sign bit, so opaque colours come out as
     * negative ints.
     */
    private static int packArgb(float r, float g, float b, float a) {
        int red = Math.round(Math.min(1f, Math.max(0f, r)) * 255f);
        int green = Math.round(Math.min(1f, Math.max(0f, g)) * 255f);
        int blue = Math.round(Math.min(1f, Math.max(0f, b)) * 255f);
        int alpha = Math.round(Math.min(1f, Math.max(0f, a)) * 255f);
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }
}
