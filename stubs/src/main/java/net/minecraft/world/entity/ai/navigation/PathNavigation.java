// Stand-in for Minecraft: net.minecraft.world.entity.ai.navigation.PathNavigation (walks straight at its goal).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class PathNavigation {
    private final Mob mob;
    private Entity targetEntity;
    private double targetX, targetY, targetZ;
    private double speed;
    private boolean active;

    public PathNavigation(Mob mob) { this.mob = mob; }

    /**
     * Always true here; the game's navigation returns false when no path can be built.
     */
    public boolean moveTo(Entity target, double speed) {
        this.targetEntity = target;
        this.speed = speed;
        this.active = true;
        return true;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        this.targetEntity = null;
        this.targetX = x; this.targetY = y; this.targetZ = z;
        this.speed = speed;
        this.active = true;
        return true;
    }

    public void stop() { active = false; targetEntity = null; }
    public boolean isDone() { return !active; }
    public boolean isInProgress() { return active; }

    /**
     * Moves straight, taking the target's y through any block; the game follows a computed path
     * via move control.
     */
    public void tick() {
        if (!active) return;
        double tx = targetEntity != null ? targetEntity.getX() : targetX;
        double ty = targetEntity != null ? targetEntity.getY() : targetY;
        double tz = targetEntity != null ? targetEntity.getZ() : targetZ;
        double dx = tx - mob.getX(), dz = tz - mob.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        double step = speed * mob.getAttributeValue(Attributes.MOVEMENT_SPEED);
        if (targetEntity != null) {
            // Following an entity: close in to arm's length, never onto it.
            double keep = (mob.getBbWidth() + targetEntity.getBbWidth()) / 2 + 0.3;
            if (dist <= keep) return;
            step = Math.min(step, dist - keep);
            mob.setPos(mob.getX() + dx / dist * step, ty, mob.getZ() + dz / dist * step);
            return;
        }
        if (dist <= step || dist < 0.5) {
            mob.setPos(tx, ty, tz);
            active = false;
            return;
        }
        mob.setPos(mob.getX() + dx / dist * step, ty, mob.getZ() + dz / dist * step);
    }
}
