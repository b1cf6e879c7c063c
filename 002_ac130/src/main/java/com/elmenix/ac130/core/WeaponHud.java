/*
 * Draws the weapon panel, three boxes stacked in the bottom-right corner with one per weapon, plus
 * a centered RTB countdown. render reads the selected slot, ammo counts and reload flags from
 * Ac130CameraController and builds per-slot text and an empty flag. It hands each slot to
 * renderWeaponBox, which highlights the selected box and colors blocked ammo red. All scaled text
 * goes through drawScaledText, which wraps each draw in its own pose push and pop.
 */
package com.elmenix.ac130.core;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class WeaponHud {

    private static final int WEAPON_BOX_WIDTH = 132;
    private static final int WEAPON_BOX_HEIGHT = 44;
    private static final int BOX_INSET = 6;
    private static final int SCREEN_MARGIN = 10;

    private static final String[] WEAPON_CODE_KEYS = {
            "ac130.weapon.hellfire.code",
            "ac130.weapon.bofors.code",
            "ac130.weapon.gatling.code",
    };
    private static final String[] WEAPON_NAME_KEYS = {
            "ac130.weapon.hellfire.name",
            "ac130.weapon.bofors.name",
            "ac130.weapon.gatling.name",
    };

    private WeaponHud() {
    }

    public static void render(GuiGraphics graphics, Minecraft minecraft) {
        Font font = minecraft.font;
        int screenWidth = graphics.guiWidth();
        int screenHeight = graphics.guiHeight();
        int boxX = screenWidth - SCREEN_MARGIN - WEAPON_BOX_WIDTH;
        int bottomY = screenHeight - SCREEN_MARGIN;
        // The view mode value doubles as the selected slot index; a value outside 0..2 highlights
        // no box.
        int selected = Ac130CameraController.getViewMode();

        int cannonAmmo = Ac130CameraController.getCannonAmmo();
        int secondaryAmmo = Ac130CameraController.getSecondaryAmmo();
        int primaryAmmo = Ac130CameraController.getPrimaryAmmo();
        // Slot order is primary, secondary, cannon, matching the hellfire, bofors and gatling keys
        // by index.
        String[] ammoText = {
                String.valueOf(primaryAmmo),
                String.valueOf(secondaryAmmo),
                String.valueOf(cannonAmmo),
        };
        // Ammo is drawn red when its count is 0 or below or that weapon is reloading.
        boolean[] emptyAmmo = {
                primaryAmmo <= 0 || Ac130CameraController.isPrimaryReloading(),
                secondaryAmmo <= 0 || Ac130CameraController.isSecondaryReloading(),
                cannonAmmo <= 0 || Ac130CameraController.isCannonReloading(),
        };

        for (int slot = 0; slot < 3; slot++) {
            // Slot 2 sits lowest, and each slot above moves up by box height plus inset (50); on a
            // 240-pixel-high screen the tops are 86, 136 and 186.
            int topY = bottomY - WEAPON_BOX_HEIGHT - (2 - slot) * (WEAPON_BOX_HEIGHT + BOX_INSET);
            boolean active = slot == selected;
            Component code = Component.translatable(WEAPON_CODE_KEYS[slot]);
            Component name = Component.translatable(WEAPON_NAME_KEYS[slot]);
            renderWeaponBox(
                    graphics,
                    font,
                    boxX,
                    topY,
                    active,
                    code,
                    name,
                    ammoText[slot],
                    emptyAmmo[slot]
            );
        }

        renderRtbCountdown(graphics, font, screenWidth, screenHeight);
    }

    private static void renderRtbCountdown(GuiGraphics graphics, Font font, int screenWidth, int screenHeight) {
        int cooldown = Ac130CameraController.getRemainingCooldown();
        // A negative cooldown means no countdown is running, so nothing is drawn.
        if (cooldown < 0) {
            return;
        }
        // Ticks rounded up to whole seconds
        int seconds = (cooldown + 19) / 20;
        // For example, 21 ticks shows 2 seconds, 20 shows 1 and 0 shows 0.
        MutableComponent message = Component.translatable("ac130.hud.rtb_countdown", seconds);
        float textScale = 1.4f;
        int scaledWidth = (int) (font.width(message) * textScale);
        // Centered using the width after scaling, because the scale is applied around the
        // translated top-left corner.
        int textX = screenWidth / 2 - scaledWidth / 2;
        int textY = screenHeight / 2 - 46;
        graphics.pose().pushPose();
        graphics.pose().translate(textX, textY, 0.0f);
        graphics.pose().scale(textScale, textScale, 1.0f);
        graphics.drawString(font, message, 0, 0, 0xFFFF4530, true);
        graphics.pose().popPose();
    }

    private static void renderWeaponBox(
            GuiGraphics graphics,
            Font font,
            int leftX,
            int topY,
            boolean active,
            Component weaponCode,
            Component weaponName,
            String ammoText,
            boolean emptyAmmo
    ) {
        int boxRight = leftX + WEAPON_BOX_WIDTH;
        int boxBottom = topY + WEAPON_BOX_HEIGHT;

        // The selected box gets a more opaque backing (alpha 0xB0 versus 0x40) and a 2-pixel white
        // border made from four strips.
        int fill = active ? 0xB0101418 : 0x40101418;
        graphics.fill(leftX, topY, boxRight, boxBottom, fill);

        if (active) {
            int edge = 0xFFFFFFFF;
            graphics.fill(leftX, topY, boxRight, topY + 2, edge);
            graphics.fill(leftX, boxBottom - 2, boxRight, boxBottom, edge);
            graphics.fill(leftX, topY, leftX + 2, boxBottom, edge);
            graphics.fill(boxRight - 2, topY, boxRight, boxBottom, edge);
        }

        int textColor = active ? 0xFFFFFFFF : 0x80AAAAAA;

        int ammoColor = emptyAmmo ? 0xFFFF3030 : textColor;
        drawScaledText(graphics, font, weaponCode, leftX + 5, topY + 4, 0.72f, textColor);

        float ammoScale = 1.70f;
        int ammoHeight = (int) (font.lineHeight * ammoScale);
        drawText(graphics, font, ammoText, leftX + BOX_INSET, topY + 22 - ammoHeight / 2, ammoScale, ammoColor);

        float statusScale = 0.95f;
        int statusWidth = (int) (font.width(weaponName) * statusScale);
        int statusHeight = (int) (font.lineHeight * statusScale);
        // The name is right-aligned 5 pixels from the box's right edge and sits 3 pixels above its
        // bottom, placed using its scaled size.
        int statusX = boxRight - 5 - statusWidth;
        int statusY = boxBottom - 3 - statusHeight;
        drawScaledText(graphics, font, weaponName, statusX, statusY, statusScale, textColor);
    }

    private static void drawText(
            GuiGraphics graphics,
            Font font,
            String text,
            int leftX,
            int topY,
            float scale,
            int color
    ) {
        drawScaledText(graphics, font, Component.literal(text), leftX, topY, scale, color);
    }

    private static void drawScaledText(
            GuiGraphics graphics,
            Font font,
            Component text,
            int leftX,
            int topY,
            float scale,
            int color
    ) {
        // Translating and then scaling makes the text grow from its top-left corner, and the
        // push/pop keeps the scale out of later draws; shadow is off here, unlike in the
        // countdown.
        graphics.pose().pushPose();
        graphics.pose().translate(leftX, topY, 0.0f);
        graphics.pose().scale(scale, scale, 1.0f);
        graphics.drawString(font, text, 0, 0, color, false);
        graphics.pose().popPose();
    }
}
