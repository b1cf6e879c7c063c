// Stand-in for net.minecraft.client.Options (Minecraft 1.21.1): the vanilla attack/use keys, key list, camera type and two options.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class Options {
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    /** Every registered mapping; RegisterKeyMappingsEvent appends to it. */
    public KeyMapping[] keyMappings = {keyAttack, keyUse};
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("options.renderDistance", 12);
    private final OptionInstance<Double> glintStrength = new OptionInstance<>("options.glintStrength", 1.0);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public OptionInstance<Integer> renderDistance() { return renderDistance; }
    public OptionInstance<Double> glintStrength() { return glintStrength; }
    public CameraType getCameraType() { return cameraType; }
    public void setCameraType(CameraType type) { this.cameraType = type; }
}
