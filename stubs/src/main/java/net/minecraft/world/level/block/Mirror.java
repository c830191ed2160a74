// Stand-in for Minecraft: a mirroring across a vertical plane.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    /** LEFT_RIGHT flips north and south; FRONT_BACK flips east and west. */
    NONE, LEFT_RIGHT, FRONT_BACK;

    /** The rotation that mirroring a block facing d amounts to. */
    public Rotation getRotation(Direction d) {
        boolean z = d == Direction.NORTH || d == Direction.SOUTH;
        boolean x = d == Direction.EAST || d == Direction.WEST;
        if (this == LEFT_RIGHT && z) return Rotation.CLOCKWISE_180;
        if (this == FRONT_BACK && x) return Rotation.CLOCKWISE_180;
        return Rotation.NONE;
    }

    public Direction mirror(Direction d) { return getRotation(d).rotate(d); }
}
