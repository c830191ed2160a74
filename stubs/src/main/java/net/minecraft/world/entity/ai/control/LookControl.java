// Stand-in for Minecraft: net.minecraft.world.entity.ai.control.LookControl.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    private final Mob mob;
    private double wantedX, wantedY, wantedZ;
    private boolean looking;

    public LookControl(Mob mob) { this.mob = mob; }

    /**
     * Snaps yaw and pitch at once, where the game's control turns the head by capped steps.
     */
    public void setLookAt(Entity e) { setLookAt(e.getX(), e.getEyePosition().y, e.getZ()); }
    public void setLookAt(double x, double y, double z) { wantedX = x; wantedY = y; wantedZ = z; looking = true; }
    public boolean isLookingAtTarget() { return looking; }

    public void tick() {
        if (!looking) return;
        double dx = wantedX - mob.getX(), dz = wantedZ - mob.getZ();
        double dy = wantedY - mob.getEyePosition().y;
        mob.setYRot((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
        mob.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        looking = false;
    }
}
