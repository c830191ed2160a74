// Stand-in for Minecraft: how the structures of a set are spread over chunks.
package net.minecraft.world.level.levelgen.structure.placement;

public abstract class StructurePlacement {
    private final int salt;

    protected StructurePlacement(int salt) { this.salt = salt; }

    public int salt() { return salt; }
}
