// Stand-in for Minecraft: a block shape made of boxes (in block units 0..1).
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    public VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public List<AABB> toAabbs() { return boxes; }
    public boolean isEmpty() { return boxes.isEmpty(); }
    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape");
        AABB b = boxes.get(0);
        for (AABB a : boxes) b = b.minmax(a);
        return b;
    }
    /** True when the shape covers the whole unit cube (one box spanning it, or a box set whose bounds do and whose volume adds up). */
    public boolean isFullBlock() {
        double vol = 0;
        for (AABB a : boxes) vol += a.getXsize() * a.getYsize() * a.getZsize();
        if (boxes.isEmpty()) return false;
        AABB b = bounds();
        return b.minX <= 0 && b.minY <= 0 && b.minZ <= 0 && b.maxX >= 1 && b.maxY >= 1 && b.maxZ >= 1 && vol >= 1 - 1e-9;
    }
    @Override public String toString() { return "VoxelShape" + boxes; }
}
