/*
 * Declares the mod's four key mappings as static constants sharing one category, with default keys
 * Y, C, X and R and their own translation keys; all of them are built when the class loads.
 */
package com.elmenix.ac130.effects;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

import org.lwjgl.glfw.GLFW;

public class Keybinds {

    public static final String CATEGORY = "key.categories.ac130";

    /**
     * Players can rebind any of these in the controls screen, so code should query the mapping
     * rather than rely on the GLFW default.
     */
    public static final KeyMapping TOGGLE_KEY = new KeyMapping(
            "key.ac130.toggle",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_Y,
            CATEGORY
    );

    public static final KeyMapping HOSTILES_KEY = new KeyMapping(
            "key.ac130.hostiles",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_C,
            CATEGORY
    );

    /** 热成像键。 */
    public static final KeyMapping THERMAL_KEY = new KeyMapping(
            "key.ac130.thermal",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_X,
            CATEGORY
    );

    /** 换弹键。 */
    public static final KeyMapping RELOAD_KEY = new KeyMapping(
            "key.ac130.reload",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_R,
            CATEGORY
    );

}
