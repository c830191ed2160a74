// Stand-in for Minecraft: net.minecraft.world.entity.item.ItemEntity.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;

public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;
    /** The only player who may pick the item up; null lets anyone. */
    private UUID target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setItem(stack);
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { this.item = stack; }
    public int getAge() { return age; }
    public UUID getTarget() { return target; }
    public void setTarget(UUID target) { this.target = target; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setNoPickUpDelay() { pickupDelay = 0; }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }
    /** Never despawns of old age. */
    public void setUnlimitedLifetime() { age = Short.MIN_VALUE; }

    @Override
    public void tick() {
        // No gravity, motion or merging with nearby item stacks, all of which the game's tick
        // does.
        super.tick();
        if (pickupDelay > 0 && pickupDelay != Short.MAX_VALUE) pickupDelay--;
        if (age != Short.MIN_VALUE) age++;
        if (item.isEmpty() || age >= LIFETIME) discard();
    }

    /** A player touching the item picks up what fits into the inventory. */
    public void playerTouch(Player player) {
        if (level().isClientSide() || item.isEmpty()) return;
        ItemEntityPickupEvent.Pre pre = NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Pre(player, this));
        if (pre.canPickup().isFalse() || isRemoved() || item.isEmpty()) return;
        if ((hasPickUpDelay() || target != null && !target.equals(player.getUUID())) && !pre.canPickup().isTrue()) return;
        ItemStack original = item.copy();
        int before = item.getCount();
        player.getInventory().add(item);
        int taken = before - item.getCount();
        if (taken > 0) {
            player.take(this, taken);
            NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Post(player, this, original));
        }
        if (item.isEmpty()) discard();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Age", age);
        tag.putInt("PickupDelay", pickupDelay);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        age = tag.getInt("Age");
        pickupDelay = tag.getInt("PickupDelay");
    }
}
