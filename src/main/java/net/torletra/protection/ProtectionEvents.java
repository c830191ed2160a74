/*
 * Enforces per-block ownership and land-claim rules on the server by cancelling or changing
 * NeoForge events. Player actions (breaking, placing, right-clicking, using or attacking entities)
 * first check who owns the block through OwnershipService, then check claim trust through
 * ClaimService. World effects such as mob griefing, hostile spawns, PvP, fire, explosions and
 * pistons check claim flags instead. Two static maps carry data between events in the same server
 * tick: PENDING_PLACE passes an owned block item from a right-click to the place event that
 * follows, and BROKEN_BY_OWNER passes a broken block's owner to its drops event. onServerTick
 * clears both maps at the end of every tick.
 */
package net.torletra.protection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.PressurePlateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.torletra.claims.ClaimData;
import net.torletra.claims.ClaimService;
import net.torletra.component.OwnerData;
import net.torletra.config.TorleTraConfig;
import net.torletra.ownership.OwnershipService;
import net.torletra.ownership.ProtectedBlocksData;
import net.torletra.registry.ModDataComponents;
import net.torletra.stall.ShopStallBlock;

@EventBusSubscriber(modid = "torletra")
public final class ProtectionEvents {

    private ProtectionEvents() {
    }

    /** Pending placement: the block an owner right-clicked with an owned block item this tick. */
    private record PendingPlace(Block block, OwnerData owner, long gameTime) {
    }

    /**
     * Keyed by player UUID, so each player holds at most one pending entry and a later right-click
     * overwrites it. The stored game time limits a match to a place event in the same tick.
     */
    private static final Map<UUID, PendingPlace> PENDING_PLACE = new HashMap<>();
    /** Owner data captured from a broken block, keyed by position, applied to its drops. */
    private static final Map<Long, OwnerData> BROKEN_BY_OWNER = new HashMap<>();

    /**
     * Checks block ownership before claim trust, so a player standing in their own claim still
     * cannot break another player's owned block. HIGH priority runs this before normal-priority
     * listeners.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Player player = event.getPlayer();
        BlockPos pos = event.getPos();

        OwnerData blockOwner = OwnershipService.blockOwner(level, pos);
        // Bypassing players skip only the ownership check and still go through canAct below.
        if (blockOwner != null && !blockOwner.isOwner(player.getUUID()) && !ClaimService.isBypassing(player)) {
            deny(event, player, Component.translatable("torletra.msg.protect.owned_block",
                    blockOwner.name()));
            return;
        }

        if (!ClaimService.canAct(player, level, pos)) {
            deny(event, player, claimMessage(level, pos));
            return;
        }

        // Reached only when neither check denied the break. The protection record is dropped so
        // that the position becomes ordinary land again.
        if (blockOwner != null) {
            ProtectedBlocksData.get(level).remove(pos);
            // onBlockDrops looks up this same long key. The entry is cleared at the end of the
            // tick, so the drops must be produced in the same tick.
            BROKEN_BY_OWNER.put(pos.asLong(), blockOwner);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Only players are checked here, and placements by any other entity pass through
        // unchanged.
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        BlockPos pos = event.getPos();

        if (!ClaimService.canAct(player, level, pos)) {
            deny(event, player, claimMessage(level, pos));
            return;
        }

        // When the config option is on, all six neighbours are checked and any neighbour owned by
        // someone else denies the placement.
        if (TorleTraConfig.BLOCK_ADJACENT_TO_OWNED.get() && !ClaimService.isBypassing(player)) {
            for (Direction d : Direction.values()) {
                OwnerData o = OwnershipService.blockOwner(level, pos.relative(d));
                if (o != null && !o.isOwner(player.getUUID())) {
                    deny(event, player, Component.translatable("torletra.msg.protect.adjacent",
                            o.name()));
                    return;
                }
            }
        }

        // The entry is removed even when it fails to match, so a stale right-click can never tag a
        // later, unrelated placement.
        PendingPlace pending = PENDING_PLACE.remove(player.getUUID());
        // For example, a right-click at game time 1000 stores 1000, and the place event must also
        // read 1000 and place the same block the held item places before ownership is recorded.
        if (pending != null && pending.gameTime == level.getGameTime()
                && event.getPlacedBlock().is(pending.block)) {
            ProtectedBlocksData data = ProtectedBlocksData.get(level);
            // A multi-block placement protects every position it replaced, not only the clicked
            // one.
            if (event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
                for (BlockSnapshot s : multi.getReplacedBlockSnapshots()) {
                    data.protect(s.getPos(), pending.owner);
                }
            } else {
                data.protect(pos, pending.owner);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Player player = event.getEntity();
        BlockPos pos = event.getPos();
        ItemStack held = event.getItemStack();

        // The pending placement is recorded before any denial below, and only for a BlockItem
        // owned by the player holding it.
        OwnerData heldOwner = OwnershipService.owner(held);
        if (heldOwner != null && held.getItem() instanceof BlockItem bi
                && heldOwner.isOwner(player.getUUID())) {
            PENDING_PLACE.put(player.getUUID(), new PendingPlace(bi.getBlock(), heldOwner,
                    level.getGameTime()));
        }

        // Shop stalls handle their own interaction.
        if (level.getBlockState(pos).getBlock() instanceof ShopStallBlock
                && (!player.isSecondaryUseActive() || held.isEmpty())) {
            return;
        }

        OwnerData blockOwner = OwnershipService.blockOwner(level, pos);
        if (blockOwner != null && !blockOwner.isOwner(player.getUUID())
                && !ClaimService.isBypassing(player)) {
            // An ownership record on an air block is treated as stale. It is removed, and the
            // click then goes on to the claim checks.
            if (level.getBlockState(pos).isAir()) {
                ProtectedBlocksData.get(level).remove(pos); // clear a stale protection entry
            } else {
                denyInteract(event, player, Component.translatable(
                        "torletra.msg.protect.owned_block", blockOwner.name()));
                return;
            }
        }

        // Doors, trapdoors, gates, buttons, levers and pressure plates are usable by anyone
        // when the claim's public-doors flag is on.
        BlockState state = level.getBlockState(pos);
        // These six block types count as doors for the public-doors flag.
        boolean door = state.getBlock() instanceof DoorBlock || state.getBlock() instanceof TrapDoorBlock
                || state.getBlock() instanceof FenceGateBlock || state.getBlock() instanceof ButtonBlock
                || state.getBlock() instanceof LeverBlock || state.getBlock() instanceof PressurePlateBlock;
        // When the flag is on, the claim trust check is skipped, but the ownership check above has
        // already run.
        if (door && ClaimService.flagAt(level, pos, ClaimData.Flag.PUBLIC_DOORS, true)) {
            return;
        }
        // Any other interaction inside a claim needs at least ACCESS trust.
        if (!ClaimService.canAct(player, level, pos, ClaimData.Trust.ACCESS)) {
            denyInteract(event, player, claimMessage(level, pos));
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onMobGriefing(EntityMobGriefingEvent event) {
        Entity e = event.getEntity();
        // The flag is read at the griefing entity's own position, not at the block it would
        // change. Players are never restricted here.
        if (e instanceof Player || !(e.level() instanceof ServerLevel level)) {
            return;
        }
        if (!ClaimService.flagAt(level, e.blockPosition(), ClaimData.Flag.MOB_GRIEFING, true)) {
            event.setCanGrief(false);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onSpawn(FinalizeSpawnEvent event) {
        // Only Enemy mobs that arrive through natural, chunk-generation, patrol or event spawns
        // are affected. Spawners, eggs and commands are left alone.
        if (!(event.getEntity() instanceof Enemy)) {
            return;
        }
        MobSpawnType type = event.getSpawnType();
        if (type != MobSpawnType.NATURAL && type != MobSpawnType.CHUNK_GENERATION
                && type != MobSpawnType.PATROL && type != MobSpawnType.EVENT) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // The event's double coordinates are rounded down to the block that contains them.
        BlockPos pos = BlockPos.containing(event.getX(), event.getY(), event.getZ());
        if (!ClaimService.flagAt(level, pos, ClaimData.Flag.HOSTILE_SPAWNS, true)) {
            event.setSpawnCancelled(true);
        }
    }

    // PvP blocked if EITHER position is no-PvP (a no-PvP victim can't be hit from outside, and a
    // no-PvP attacker can't reach in).
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPvp(LivingIncomingDamageEvent event) {
        // Ignores self-damage and any damage whose source entity is not a player.
        if (!(event.getEntity() instanceof Player victim)
                || !(event.getSource().getEntity() instanceof Player attacker) || victim == attacker) {
            return;
        }
        if (!(victim.level() instanceof ServerLevel level)) {
            return;
        }
        // The flag is read at both players' positions, so either position with PvP off blocks the
        // hit.
        if (!ClaimService.flagAt(level, victim.blockPosition(), ClaimData.Flag.PVP, true)
                || !ClaimService.flagAt(level, attacker.blockPosition(), ClaimData.Flag.PVP, true)) {
            event.setCanceled(true);
            notify(attacker, Component.translatable("torletra.claim.no_pvp"));
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onFire(BlockEvent.NeighborNotifyEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (!(event.getState().getBlock() instanceof BaseFireBlock)) {
            return;
        }
        if (!ClaimService.flagAt(level, event.getPos(), ClaimData.Flag.FIRE_SPREAD, true)) {
            // A fire block that notifies its neighbours where fire spread is off removes itself.
            // The false argument marks the removal as not part of a piston move.
            level.removeBlock(event.getPos(), false);
        }
    }

    @SubscribeEvent
    public static void onBlockDrops(BlockDropsEvent event) {
        // Removing the entry consumes it, so a position's captured owner is applied to one drops
        // event at most.
        OwnerData owner = BROKEN_BY_OWNER.remove(event.getPos().asLong());
        if (owner == null) {
            return;
        }
        Item blockItem = event.getState().getBlock().asItem();
        for (ItemEntity drop : event.getDrops()) {
            ItemStack stack = drop.getItem();
            // Only stacks of the block's own item receive the owner component. Other drops, such
            // as a container's contents, keep their data unchanged.
            if (stack.is(blockItem)) {
                stack.set(ModDataComponents.OWNER.get(), owner);
            }
        }
    }

    /**
     * Explosions never break owned blocks, nor blocks at positions where the claim's explosions
     * flag is off.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        ProtectedBlocksData owned = ProtectedBlocksData.get(level);
        // Filters the affected list in place, so blocks that pass both checks still break
        // normally.
        event.getAffectedBlocks().removeIf(pos -> owned.owner(pos) != null
                || !ClaimService.flagAt(level, pos, ClaimData.Flag.EXPLOSIONS, true));
    }

    /**
     * Cancels a piston move that would push or destroy an owned block, or move a block in or
     * into a claim other than the piston's own.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPiston(PistonEvent.Pre event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        PistonStructureResolver helper = event.getStructureHelper();
        // If the structure cannot be resolved, the event is left as it is, because nothing will
        // move.
        if (helper == null || !helper.resolve()) {
            return; // structure can't be moved
        }
        OwnerData pistonClaim = ClaimService.ownerAt(level, event.getPos());
        ProtectedBlocksData owned = ProtectedBlocksData.get(level);
        Direction dir = helper.getPushDirection();
        // Blocks that are pushed and blocks that are destroyed are checked the same way.
        List<BlockPos> moved = new ArrayList<>(helper.getToPush());
        moved.addAll(helper.getToDestroy());
        for (BlockPos pos : moved) {
            if (owned.owner(pos) != null) {
                event.setCanceled(true);
                return;
            }
            // Both the current position and the position one step in the push direction are
            // checked. For example, a piston in unclaimed land pushing a block into claim X finds
            // c set and pistonClaim null, so the move is cancelled. A piston inside X pushing
            // within X matches ids and is allowed.
            for (BlockPos p : new BlockPos[] { pos, pos.relative(dir) }) {
                OwnerData c = ClaimService.ownerAt(level, p);
                if (c != null && (pistonClaim == null || !c.id().equals(pistonClaim.id()))) {
                    event.setCanceled(true);
                    return;
                }
            }
        }
    }

    /** Entities inside a claim can only be used or attacked by players with access trust.
     * Hostile mobs (Enemy) and players are exempt. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // A FAIL result stops the interaction from falling through to other handling.
        if (protectsEntity(event.getEntity(), event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        // This is the position-specific variant of the same interaction and uses the same rule as
        // onEntityInteract.
        if (protectsEntity(event.getEntity(), event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(AttackEntityEvent event) {
        if (protectsEntity(event.getEntity(), event.getTarget())) {
            event.setCanceled(true);
        }
    }

    /**
     * Returns true when the action must be blocked, and as a side effect sends the denial message.
     * Trust is checked at the target's position, not the player's.
     */
    private static boolean protectsEntity(Player player, Entity target) {
        if (!(target.level() instanceof ServerLevel level)) {
            return false;
        }
        if (target instanceof Enemy || target instanceof Player) {
            return false;
        }
        if (ClaimService.canAct(player, level, target.blockPosition(), ClaimData.Trust.ACCESS)) {
            return false;
        }
        notify(player, claimMessage(level, target.blockPosition()));
        return true;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPickup(ItemEntityPickupEvent.Pre event) {
        OwnerData owner = OwnershipService.owner(event.getItemEntity().getItem());
        if (owner == null) {
            return;
        }
        Player player = event.getPlayer();
        // Fake players can never pick up owned items. For real players, the event is changed only
        // when they are not the owner, and otherwise it keeps its default outcome.
        if (player instanceof FakePlayer || !owner.isOwner(player.getUUID())) {
            event.setCanPickup(TriState.FALSE);
        }
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) {
            return;
        }
        // Owned item entities never despawn and take no damage, so they last until their owner
        // picks them up.
        if (event.getEntity() instanceof ItemEntity item && OwnershipService.owner(item.getItem()) != null) {
            item.setUnlimitedLifetime();
            item.setInvulnerable(true);
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Clearing both maps here ties every pending placement and captured owner to the tick it
        // was recorded in.
        BROKEN_BY_OWNER.clear();
        if (!PENDING_PLACE.isEmpty()) {
            PENDING_PLACE.clear();
        }
    }

    private static Component claimMessage(Level level, BlockPos pos) {
        OwnerData owner = ClaimService.ownerAt(level, pos);
        // Shows "?" when no claim owner is found at the position.
        return Component.translatable("torletra.msg.protect.claimed", owner == null ? "?" : owner.name());
    }

    private static void deny(ICancellableEvent event, Player player, Component msg) {
        // Cancels the event before telling the player why.
        event.setCanceled(true);
        notify(player, msg);
    }

    private static void denyInteract(PlayerInteractEvent.RightClickBlock event, Player player, Component msg) {
        event.setCanceled(true);
        // The FAIL result stops the click from also being handled as an item use.
        event.setCancellationResult(InteractionResult.FAIL);
        notify(player, msg);
    }

    private static void notify(Player player, Component msg) {
        // Real server players only, and the message appears on the action bar (true) in red.
        // copy() applies the style to a new component, so the caller's component is left unstyled.
        if (player instanceof ServerPlayer sp && !(player instanceof FakePlayer)) {
            sp.displayClientMessage(msg.copy().withStyle(ChatFormatting.RED), true);
        }
    }
}
