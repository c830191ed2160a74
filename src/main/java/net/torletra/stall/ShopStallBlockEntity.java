/*
 * Holds a stall's 27-slot stock, a price in cents per slot, the item each price was set for, the
 * owner and uncollected earnings, and persists all of them in the block entity's tag. A price
 * applies only while its slot still holds the item it was set for, which price(int) checks on
 * every read. Stock edits (through the container's setChanged) and changes to prices, owner or
 * earnings all run setChanged, which on a server pushes a fresh snapshot into StallRegistry;
 * onLoad does the same when the stall is loaded.
 */
package net.torletra.stall;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.torletra.registry.ModBlocks;

import org.jetbrains.annotations.Nullable;

/**
 * A shop stall. Stock lives in a 27-slot inventory; per-slot prices are in cents and
 * priced for one specific item, so swapping the contents kills the price.
 *
 * Earnings from sales accrue here until the owner collects them.
 */
public class ShopStallBlockEntity extends BlockEntity {

    public static final int SLOTS = 27;

    /**
     * Forwards container changes to the block entity so menu edits mark it dirty and refresh the
     * registry, and ties menu validity to the standard block-entity reach check.
     */
    private final SimpleContainer stock = new SimpleContainer(SLOTS) {
        @Override
        public void setChanged() {
            super.setChanged();
            ShopStallBlockEntity.this.setChanged();
        }

        @Override
        public boolean stillValid(Player player) {
            return Container.stillValidBlockEntity(ShopStallBlockEntity.this, player);
        }
    };
    /**
     * Indexed by slot; 0 means not priced.
     */
    private final long[] prices = new long[SLOTS];
    // The item each price was set for. A price keyed only by slot index would ride
    // along on new contents; checking identity at read time invalidates it for every
    // way the slot can change.
    private final Item[] pricedFor = new Item[SLOTS];
    @Nullable
    private UUID owner;
    private String ownerName = "";
    /**
     * Accumulated sale proceeds in cents; setEarnings never lets it go below zero.
     */
    private long earnings;

    @Override
    public void setChanged() {
        super.setChanged();
        // Client-side levels skip the registry, which exists only on the server.
        if (level instanceof ServerLevel sl) {
            StallRegistry.get(sl.getServer()).update(this);
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level instanceof ServerLevel sl) {
            StallRegistry.get(sl.getServer()).update(this);
        }
    }

    public ShopStallBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.SHOP_STALL_BE.get(), pos, state);
        // Starts every slot bound to AIR instead of null, so identity checks in price() and saving
        // need no null case.
        java.util.Arrays.fill(pricedFor, Items.AIR);
    }

    public SimpleContainer stock() {
        return stock;
    }

    /** Price that actually still applies to this slot's current item (0 = not for sale). */
    public long price(int slot) {
        // Out-of-range slots read as not for sale instead of throwing.
        if (slot < 0 || slot >= SLOTS) {
            return 0;
        }
        ItemStack s = stock.getItem(slot);
        // Example: 500 set on diamonds reads 0 once the slot holds iron, and reads 500 again if
        // diamonds return, because prices[slot] itself is not cleared.
        return s.isEmpty() || s.getItem() != pricedFor[slot] ? 0 : prices[slot];
    }

    /**
     * The slot must be 0..26; unlike price() there is no range check here.
     */
    public void setPrice(int slot, long cents) {
        prices[slot] = Math.max(0, cents);
        // The price binds to whatever item is in the slot now; a zero price binds to AIR.
        pricedFor[slot] = cents > 0 ? stock.getItem(slot).getItem() : Items.AIR;
        setChanged();
    }

    public boolean isOwner(Player player) {
        // With no owner set, nobody is the owner.
        return owner != null && owner.equals(player.getUUID());
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    public String ownerName() {
        return ownerName;
    }

    public void setOwner(UUID id, String name) {
        this.owner = id;
        this.ownerName = name;
        setChanged();
    }

    public long earnings() {
        return earnings;
    }

    public void setEarnings(long cents) {
        this.earnings = Math.max(0, cents);
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Stacks are written by ContainerHelper under its own key, recording only non-empty slots
        // with their index.
        ContainerHelper.saveAllItems(tag, stock.getItems(), registries);
        tag.putLongArray("Prices", prices);
        ListTag priced = new ListTag();
        for (Item i : pricedFor) {
            // Every slot is written, AIR included, so the list always has 27 entries in slot
            // order.
            priced.add(StringTag.valueOf(BuiltInRegistries.ITEM.getKey(i).toString()));
        }
        tag.put("PricedFor", priced);
        if (owner != null) {
            tag.putUUID("Owner", owner);
        }
        tag.putString("OwnerName", ownerName);
        tag.putLong("Earnings", earnings);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Cleared first because loadAllItems only fills slots present in the tag, so slots emptied
        // since the last save would otherwise keep their old stacks.
        stock.clearContent();
        ContainerHelper.loadAllItems(tag, stock.getItems(), registries);
        long[] p = tag.getLongArray("Prices");
        // A shorter stored array leaves the remaining prices unchanged; a longer one is cut to 27.
        System.arraycopy(p, 0, prices, 0, Math.min(p.length, SLOTS));
        ListTag priced = tag.getList("PricedFor", Tag.TAG_STRING);
        for (int i = 0; i < SLOTS; i++) {
            // Missing entries or unparseable ids fall back to AIR, which makes that slot read as
            // unpriced.
            ResourceLocation id = i < priced.size() ? ResourceLocation.tryParse(priced.getString(i)) : null;
            pricedFor[i] = id == null ? Items.AIR : BuiltInRegistries.ITEM.get(id);
        }
        // Absent owner loads as null, matching save skipping the key when there is no owner.
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        ownerName = tag.getString("OwnerName");
        earnings = tag.getLong("Earnings");
    }
}
