/*
 * Declares four keyboard bindings in one controls category, with defaults of Y for toggle, C for
 * hostiles, X for thermal and R for reload.
 */
package com.elmenix.ac130.core;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

public class KeyBindings {

    /**
     * Translation key for the category heading these bindings share in the controls screen.
     */
    public static final String KEY_CATEGORY = "key.categories.ac130";

    public static final KeyMapping toggleKey = new KeyMapping(
            "key.ac130.toggle",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_Y,
            KEY_CATEGORY
    );

    public static final KeyMapping hostilesKey = new KeyMapping(
            "key.ac130.hostiles",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_C,
            KEY_CATEGORY
    );
    public static final KeyMapping thermalKey = new KeyMapping(
            "key.ac130.thermal",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_X,
            KEY_CATEGORY
    );
    public static final KeyMapping reloadKey = new KeyMapping(
            "key.ac130.reload",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_R,
            KEY_CATEGORY
    );
}
