// Stand-in for Minecraft: net.minecraft.world.entity.ai.goal.LookAtPlayerGoal.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

public class LookAtPlayerGoal extends Goal {
    private final Mob mob;
    private final Class<? extends LivingEntity> lookAtType;
    private final float lookDistance;
    private Entity lookAt;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float lookDistance) {
        this.mob = mob;
        this.lookAtType = lookAtType;
        this.lookDistance = lookDistance;
    }

    /**
     * Checks only players, with no random start chance, unlike the game's goal, which can watch
     * other types.
     */
    @Override
    public boolean canUse() {
        lookAt = null;
        double best = lookDistance * lookDistance;
        for (Player p : mob.level().players()) {
            if (!lookAtType.isInstance(p)) continue;
            double d = mob.distanceToSqr(p);
            if (d <= best) { best = d; lookAt = p; }
        }
        return lookAt != null;
    }

    @Override
    public void tick() { if (lookAt != null) mob.getLookControl().setLookAt(lookAt); }
}
