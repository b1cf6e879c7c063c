/*
 * Draws the gunship weapon HUD from values read off ElmenixCamera. renderHud builds ammo text and
 * red flags for three weapons and stacks one card per weapon in the lower-right corner,
 * highlighting the selected one. It then draws the return countdown. All text goes through
 * drawComponent, which scales around a translated origin inside a push and pop so the scaling
 * never leaks into later drawing.
 */
package com.elmenix.ac130.effects;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * 武器模式 HUD：屏幕右下角三张纵向堆叠的武器卡片，选中卡片加白色边框；
 * 每张卡片显示武器代号、弹药数与武器名称，弹药用尽或换弹中时弹药数变红。
 * 另在屏幕中央偏上显示返航倒计时。
 */
public final class WeaponHud {

    private static final int PANEL_W = 132;
    private static final int PANEL_H = 44;
    private static final int PAD = 6;
    /** 距屏幕右边缘与下边缘的留白 */
    private static final int MARGIN = 10;
    /** 每张卡片左上角的武器代号翻译键 */
    private static final String[] WEAPON_CODES = {
            "ac130.weapon.hellfire.code",
            "ac130.weapon.bofors.code",
            "ac130.weapon.gatling.code",
    };
    /** 每张卡片右下角的武器名称翻译键（与上面 code 一一对应） */
    private static final String[] WEAPON_NAME_KEYS = {
            "ac130.weapon.hellfire.name",
            "ac130.weapon.bofors.name",
            "ac130.weapon.gatling.name",
    };

    private WeaponHud() {
    }

    public static void renderHud(GuiGraphics graphics, Minecraft client) {
        Font font = client.f_91062_;
        int screenW = graphics.m_280182_();
        int screenH = graphics.m_280206_();
        // Cards are right-aligned 10 pixels from the screen edge; on a 480-wide screen, for
        // example, panelX is 338.
        int panelX = screenW - MARGIN - PANEL_W;
        int panelBottom = screenH - MARGIN;

        int weaponMode = ElmenixCamera.getWeaponMode();
        int bulletCount = ElmenixCamera.getShellCount();
        int heCount = ElmenixCamera.getHowitzerCount();
        int missileCount = ElmenixCamera.getFlareCount();
        // Array order is missile, HE, bullet, which matches indices 0 to 2 of the code and name
        // keys and of weaponMode.
        String[] ammoStrings = {String.valueOf(missileCount), String.valueOf(heCount), String.valueOf(bulletCount)};
        // 弹药用尽或正在换弹时标红
        boolean[] weaponEmpty = {
                missileCount <= 0 || ElmenixCamera.isFlareReloading(),
                heCount <= 0 || ElmenixCamera.isHowitzerReloading(),
                bulletCount <= 0 || ElmenixCamera.isReloading()};
        for (int i = 0; i < 3; i++) {
            // A weaponMode outside 0 to 2 leaves every card unselected.
            boolean selected = (i == weaponMode);
            // Cards are spaced 50 pixels apart and are 44 pixels tall, leaving 6-pixel gaps, with
            // index 2 at the bottom. On a 480-high screen panelBottom is 470, and the cards start
            // at y 326, 376 and 426.
            int panelY = panelBottom - PANEL_H - (2 - i) * 50;
            renderWeaponPanel(graphics, font, panelX, panelY,
                    selected,
                    Component.m_237115_(WEAPON_CODES[i]),
                    Component.m_237115_(WEAPON_NAME_KEYS[i]),
                    ammoStrings[i], weaponEmpty[i]);
        }

        renderRtbCountdown(graphics, font, screenW, screenH);
    }

    /** 返航倒计时：剩余 tick 为负时不渲染。 */
    private static void renderRtbCountdown(GuiGraphics graphics, Font font, int screenW, int screenH) {
        int ticks = ElmenixCamera.getTicksUntilFlare();
        if (ticks < 0) {
            return;
        }
        // tick → 秒，向上取整
        int secondsLeft = (ticks + 19) / 20;
        MutableComponent text = Component.m_237110_("ac130.hud.rtb_countdown", secondsLeft);
        float scale = 1.4f;
        // The width is scaled by the same 1.4 used for drawing, so subtracting half of it centers
        // the enlarged text horizontally.
        int textPixelWidth = (int) (font.m_92852_(text) * scale);
        int x = screenW / 2 - textPixelWidth / 2;
        int y = screenH / 2 - 46;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280614_(font, text, 0, 0, 0xFFFF4530, true);
        graphics.m_280168_().m_85849_();
    }

    /**
     * 单张武器卡片：半透明底色，选中时加 2px 白色边框。
     */
    private static void renderWeaponPanel(GuiGraphics graphics, Font font, int panelX, int panelY, boolean selected, Component codeMain, Component nameSub, String centerRight, boolean dimmed) {
        // Selected cards get a more opaque background in the same dark color, with alpha 0xB0
        // instead of 0x40.
        graphics.m_280509_(panelX, panelY, panelX + PANEL_W, panelY + PANEL_H,
                selected ? 0xB0101418 : 0x40101418);
        if (selected) {
            int white = 0xFFFFFFFF;
            // Four 2-pixel strips along the top, bottom, left and right edges form the border, all
            // inside the card bounds.
            graphics.m_280509_(panelX, panelY, panelX + PANEL_W, panelY + 2, white);
            graphics.m_280509_(panelX, panelY + PANEL_H - 2, panelX + PANEL_W, panelY + PANEL_H, white);
            graphics.m_280509_(panelX, panelY, panelX + 2, panelY + PANEL_H, white);
            graphics.m_280509_(panelX + PANEL_W - 2, panelY, panelX + PANEL_W, panelY + PANEL_H, white);
        }
        int mainColor = selected ? 0xFFFFFFFF : 0x80AAAAAA;
        // The ammo number turns red whenever the weapon is empty or reloading, regardless of
        // selection, while the code and name keep mainColor.
        int ammoColor = dimmed ? 0xFFFF3030 : mainColor;
        drawComponent(graphics, font, codeMain, panelX + 5, panelY + 4, 0.72f, mainColor);
        float numberScale = 1.7f;
        int numberX = panelX + PAD;
        // Subtracting half the scaled font height centers the enlarged ammo number vertically in
        // the 44-pixel card.
        int numberY = panelY + PANEL_H / 2 - (int) (font.f_92714_ * numberScale) / 2;
        drawString(graphics, font, centerRight, numberX, numberY, numberScale, ammoColor);
        float subScale = 0.95f;
        int subW = (int) (font.m_92852_(nameSub) * subScale);
        // The name is right-aligned 5 pixels inside the right edge and sits 3 pixels above the
        // bottom, placed using its scaled width and height.
        int subX = panelX + PANEL_W - 5 - subW;
        int subY = panelY + PANEL_H - 3 - (int) (font.f_92714_ * subScale);
        drawComponent(graphics, font, nameSub, subX, subY, subScale, mainColor);
    }

    private static void drawString(GuiGraphics graphics, Font font, String text, int x, int y, float scale, int argb) {
        drawComponent(graphics, font, Component.m_237113_(text), x, y, scale, argb);
    }

    private static void drawComponent(GuiGraphics graphics, Font font, Component text, int x, int y, float scale, int argb) {
        graphics.m_280168_().m_85836_();
        // x and y are applied before scaling, so they stay in unscaled screen pixels while the
        // text itself is drawn at the scaled origin.
        graphics.m_280168_().m_252880_(x, y, 0);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280614_(font, text, 0, 0, argb, false);
        graphics.m_280168_().m_85849_();
    }

}
