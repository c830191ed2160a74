// Stand-in for Minecraft: who is asking for a block's shape.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    CollisionContext EMPTY = () -> null;

    /** The entity asking, or null for none. */
    Entity entity();

    static CollisionContext empty() { return EMPTY; }
    static CollisionContext of(Entity e) { return () -> e; }
}
