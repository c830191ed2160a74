// Stand-in for Minecraft: net.minecraft.world.entity.ai.goal.FloatGoal.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {
    private final Mob mob;

    public FloatGoal(Mob mob) { this.mob = mob; }

    /** The stand-in level has no fluids to swim in. */
    @Override public boolean canUse() { return false; }
}
