// Stand-in for Minecraft: the fixed traits of a dimension.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasSkyLight, boolean hasCeiling, int minY, int height, int logicalHeight) {
    public static final DimensionType OVERWORLD = new DimensionType(true, false, -64, 384, 384);
    public static final DimensionType NETHER = new DimensionType(false, true, 0, 256, 128);
    public static final DimensionType END = new DimensionType(false, false, 0, 256, 256);
}
