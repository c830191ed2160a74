// Stand-in for Minecraft: net.minecraft.world.entity.ai.goal.MeleeAttackGoal.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

public class MeleeAttackGoal extends Goal {
    private final PathfinderMob mob;
    private final double speed;
    private final boolean followEvenIfNotSeen;
    private int cooldown;

    public MeleeAttackGoal(PathfinderMob mob, double speed, boolean followEvenIfNotSeen) {
        this.mob = mob;
        this.speed = speed;
        this.followEvenIfNotSeen = followEvenIfNotSeen;
    }

    @Override
    public boolean canUse() {
        LivingEntity t = mob.getTarget();
        return t != null && t.isAlive() && (followEvenIfNotSeen || mob.hasLineOfSight(t));
    }

    @Override public void start() { mob.getNavigation().moveTo(mob.getTarget(), speed); cooldown = 0; }
    @Override public void stop() { mob.getNavigation().stop(); }

    @Override
    public void tick() {
        LivingEntity t = mob.getTarget();
        if (t == null) return;
        mob.getLookControl().setLookAt(t);
        // Re-paths every tick; the game's goal waits a delay between path recalculations.
        mob.getNavigation().moveTo(t, speed);
        if (cooldown > 0) cooldown--;
        // No line-of-sight check before striking, unlike the game's goal.
        if (cooldown <= 0 && mob.isWithinMeleeAttackRange(t)) {
            cooldown = 20;
            mob.swing(InteractionHand.MAIN_HAND);
            mob.doHurtTarget(t);
        }
    }
}
