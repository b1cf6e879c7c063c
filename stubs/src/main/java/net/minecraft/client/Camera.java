// Stand-in for net.minecraft.client.Camera (Minecraft 1.21.1): position and angles of the view, set up by the host from the camera entity.
package net.minecraft.client;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private float roll;
    private Entity entity;
    private boolean detached;

    /** Host: places the camera at the entity's interpolated eye (4 blocks back along the view when detached). */
    public void setup(Entity entity, boolean detached, float partialTick) {
        this.entity = entity;
        this.detached = detached;
        this.yRot = Mth.lerp(partialTick, entity.yRotO, entity.getYRot());
        this.xRot = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        this.roll = 0.0F;
        double eyeHeight = entity.getEyePosition().y - entity.getY();
        Vec3 eye = new Vec3(Mth.lerp(partialTick, entity.xo, entity.getX()), Mth.lerp(partialTick, entity.yo, entity.getY()) + eyeHeight,
                Mth.lerp(partialTick, entity.zo, entity.getZ()));
        this.position = detached ? eye.subtract(Vec3.directionFromRotation(xRot, yRot).scale(4.0)) : eye;
    }

    /** NeoForge: angles after ViewportEvent.ComputeCameraAngles. */
    public void setAnglesInternal(float yaw, float pitch) {
        this.yRot = yaw;
        this.xRot = pitch;
    }

    /** Host: roll after ViewportEvent.ComputeCameraAngles (applied to the view matrix). */
    public void setRoll(float roll) { this.roll = roll; }

    public float getRoll() { return roll; }

    public Vec3 getPosition() { return position; }

    public float getXRot() { return xRot; }

    public float getYRot() { return yRot; }

    public Entity getEntity() { return entity; }

    public boolean isDetached() { return detached; }
}
