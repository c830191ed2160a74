// Stand-in for Minecraft: net.minecraft.world.entity.projectile.ThrowableItemProjectile.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** A thrown item flying under gravity; each tick it checks blocks and then entities along its path. */
public abstract class ThrowableItemProjectile extends Projectile {
    private ItemStack item = ItemStack.EMPTY;

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    protected abstract Item getDefaultItem();

    protected double getDefaultGravity() { return 0.03; }

    public void setItem(ItemStack stack) { this.item = stack.copyWithCount(1); }
    public ItemStack getItem() { return item.isEmpty() ? new ItemStack(getDefaultItem()) : item; }

    @Override
    protected void applyDeltaMovement() {}

    @Override
    public void tick() {
        super.tick();
        if (isRemoved()) return;
        Vec3 from = position();
        Vec3 motion = getDeltaMovement();
        Vec3 to = from.add(motion);
        // Minecraft ray-traces the move against block shapes and entities; this stub tests points
        // every quarter block, checking entities before the block at each point.
        HitResult hit = findHit(from, to);
        if (hit != null) {
            setPos(hit.getLocation());
            onHit(hit);
            return;
        }
        setPos(to);
        // Drag is always 0.99 here, while Minecraft uses 0.8 in water.
        setDeltaMovement(motion.scale(0.99).add(0, -getDefaultGravity(), 0));
    }

    private HitResult findHit(Vec3 from, Vec3 to) {
        double len = Math.sqrt(from.distanceToSqr(to));
        int steps = Math.max(1, (int) Math.ceil(len * 4));
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / steps;
            Vec3 p = new Vec3(from.x + (to.x - from.x) * t, from.y + (to.y - from.y) * t, from.z + (to.z - from.z) * t);
            {
                for (Entity e : new java.util.ArrayList<>(level().getAllEntities())) {
                    if (e == this || !canHitEntity(e)) continue;
                    double hw = e.getBbWidth() / 2 + getBbWidth() / 2;
                    if (Math.abs(e.getX() - p.x) <= hw && Math.abs(e.getZ() - p.z) <= hw
                            && p.y >= e.getY() - getBbHeight() / 2 && p.y <= e.getY() + e.getBbHeight()) {
                        return new EntityHitResult(e, p);
                    }
                }
            }
            BlockPos pos = BlockPos.containing(p.x, p.y, p.z);
            if (!level().getBlockState(pos).getCollisionShape(level(), pos).isEmpty()) {
                // The face is always UP, unlike Minecraft, which reports the face actually struck.
                return new BlockHitResult(p, Direction.UP, pos, false);
            }
        }
        return null;
    }
}
