package net.torletra.sellbin;

import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.torletra.config.TorleTraConfig;
import net.torletra.registry.ModBlocks;

import org.jetbrains.annotations.Nullable;

/**
 * The Sell Bin's chest: 27 slots that open like a chest for the owner. Once a game day, at the
 * configured hour, whatever is in it is sold to the owner through {@link SellBinService#sell} —
 * when they are online, or as soon as they are back. Hoppers can fill it, but nothing can be
 * pulled out of it.
 */
public class SellBinBlockEntity extends BaseContainerBlockEntity implements WorldlyContainer {

    public static final int SLOTS = 27;
    private static final int[] ALL_SLOTS = IntStream.range(0, SLOTS).toArray();
    /** Ticks in a Minecraft day. Day time 0 is 6:00 in the morning. */
    private static final long DAY = 24000L;
    /** Block event id for the lid: its parameter is how many players are looking in. */
    private static final int LID_EVENT = 1;

    private NonNullList<ItemStack> items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
    @Nullable
    private UUID owner;
    private String ownerName = "";
    /**
     * The last sell day that was sold. MIN_VALUE means not yet known: the first tick takes the
     * current day, so a new bin first sells at the next selling hour.
     */
    private long lastSoldDay = Long.MIN_VALUE;
    // Players looking in. The server counts them and sends the count to clients as a block event.
    private int openers;
    // The lid's swing on the client, 0 shut to 1 open, this tick and last tick.
    private float openness;
    private float prevOpenness;

    public SellBinBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.SELL_BIN_BE.get(), pos, state);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, SellBinBlockEntity bin) {
        long day = sellDay(level);
        if (bin.lastSoldDay == Long.MIN_VALUE) {
            bin.lastSoldDay = day;
            bin.setChanged();
            return;
        }
        // Sleeping past the hour jumps the day forward and still counts, but a bin sells once
        // however many days went by.
        if (day <= bin.lastSoldDay || bin.owner == null || level.getServer() == null) return;
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(bin.owner);
        // An offline owner keeps the sale waiting until they are back.
        if (player == null) return;
        bin.lastSoldDay = day;
        SellBinService.sell(player, bin);
        bin.setChanged();
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, SellBinBlockEntity bin) {
        // The lid takes 10 ticks to swing fully open or shut.
        bin.prevOpenness = bin.openness;
        bin.openness = bin.openers > 0
                ? Math.min(1f, bin.openness + 0.1f)
                : Math.max(0f, bin.openness - 0.1f);
    }

    /**
     * The game day counted from the selling hour, so it goes up by one each time the clock passes
     * that hour. The hour is on the clock (18 = sunset), and day time 0 is 6:00, so 18:00 is day
     * time 12000.
     */
    private static long sellDay(Level level) {
        long offset = Math.floorMod(TorleTraConfig.SELL_BIN_HOUR.get() - 6, 24) * 1000L;
        return Math.floorDiv(level.getDayTime() - offset, DAY);
    }

    public void setOwner(UUID id, String name) {
        this.owner = id;
        this.ownerName = name;
        setChanged();
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    public String ownerName() {
        return ownerName;
    }

    /** How far the lid is open, 0 to 1, between the last tick and this one. */
    public float lidOpenness(float partialTick) {
        return Mth.lerp(partialTick, prevOpenness, openness);
    }

    @Override
    public void startOpen(Player player) {
        if (isRemoved() || player.isSpectator() || level == null) return;
        if (openers++ == 0) {
            level.playSound(null, worldPosition, SoundEvents.CHEST_OPEN, SoundSource.BLOCKS, 0.5f,
                    level.getRandom().nextFloat() * 0.1f + 0.9f);
        }
        level.blockEvent(worldPosition, getBlockState().getBlock(), LID_EVENT, openers);
    }

    @Override
    public void stopOpen(Player player) {
        if (isRemoved() || player.isSpectator() || level == null || openers <= 0) return;
        if (--openers == 0) {
            level.playSound(null, worldPosition, SoundEvents.CHEST_CLOSE, SoundSource.BLOCKS, 0.5f,
                    level.getRandom().nextFloat() * 0.1f + 0.9f);
        }
        level.blockEvent(worldPosition, getBlockState().getBlock(), LID_EVENT, openers);
    }

    @Override
    public boolean triggerEvent(int id, int type) {
        if (id == LID_EVENT) {
            openers = type;
            return true;
        }
        return super.triggerEvent(id, type);
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("block.torletra.sell_bin");
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> items) {
        this.items = items;
    }

    @Override
    protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
        return ChestMenu.threeRows(id, inventory, this);
    }

    @Override
    public int getContainerSize() {
        return SLOTS;
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        return ALL_SLOTS;
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction side) {
        return canPlaceItem(slot, stack);
    }

    /** Nothing leaves the bin except by being sold, so no hopper or pipe may pull from it. */
    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        return false;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, items, registries);
        if (owner != null) {
            tag.putUUID("Owner", owner);
        }
        tag.putString("OwnerName", ownerName);
        tag.putLong("LastSoldDay", lastSoldDay);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A fresh list, so slots missing from the tag read empty.
        items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        ownerName = tag.getString("OwnerName");
        lastSoldDay = tag.contains("LastSoldDay") ? tag.getLong("LastSoldDay") : Long.MIN_VALUE;
    }
}
