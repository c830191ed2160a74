// Stand-in for Minecraft: net.minecraft.nbt.NbtAccounter, a byte budget for reading tags.
package net.minecraft.nbt;

public final class NbtAccounter {
    private final long quota;
    private final int maxDepth;
    private long used;

    public NbtAccounter(long quota, int maxDepth) {
        this.quota = quota;
        this.maxDepth = maxDepth;
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE, 512);
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota, 512);
    }

    /**
     * Usage is raised before the check, so it stays above the quota after a throw. The game checks
     * first and leaves usage unchanged.
     */
    public void accountBytes(long bytes) {
        used += bytes;
        if (used > quota) throw new NbtException("Tried to read NBT tag that was too big; tried to allocate: " + used + " bytes where max allowed: " + quota);
    }

    public void checkDepth(int depth) {
        if (depth > maxDepth) throw new NbtException("Tried to read NBT tag with too high complexity, depth > " + maxDepth);
    }

    public long getUsage() { return used; }

    /** Thrown when a tag being read goes over the budget. */
    public static final class NbtException extends RuntimeException {
        public NbtException(String message) { super(message); }
    }
}
