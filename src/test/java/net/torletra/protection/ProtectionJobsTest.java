package net.torletra.protection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.StandInLauncher;
import net.torletra.component.OwnerData;
import net.torletra.ownership.OwnershipService;
import net.torletra.registry.ModDataComponents;
import net.torletra.wallet.WalletManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs D4 (item ownership) and D5 (protection events against a second player), from the console. */
class ProtectionJobsTest {

    static String run(StandInLauncher g, String... lines) {
        return String.join("\n", g.runAll(lines));
    }

    @Test
    void d4OwnProtectReleaseConfiscateRecoverAndOwnedDrops(@TempDir Path dir) {
        StandInLauncher g = StandInLauncher.start(dir, true, false);
        try {
            run(g, "join Dev", "/wallet add Dev 1000", "join Bob", "give minecraft:diamond 3");
            assertTrue(run(g, "/own cost").contains("Protecting Diamond costs $25.00."));
            assertTrue(run(g, "/own").contains("Diamond is now protected (cost $25.00)."));
            assertTrue(run(g, "/own protect").contains("This item is already protected for you."));
            assertTrue(run(g, "give minecraft:dirt", "slot 1", "/own release").contains("This item isn't protected for you."));
            run(g, "/own", "/own release", "/own");
            assertEquals(1000_00 - 3 * 25_00, WalletManager.getBalance(g.player("Dev")));

            // An owned block placed by its owner is protected; its drop keeps the owner and stays in the world.
            assertTrue(run(g, "useon 5 -61 5").contains("Placed minecraft:dirt at 5, -60, 5"));
            assertTrue(run(g, "as Bob", "break 5 -60 5").contains("This block belongs to Dev."));
            assertTrue(run(g, "place 5 -59 5 minecraft:stone").contains("You can't build right next to a block owned by Dev."));
            assertTrue(run(g, "explode 5 -60 6 1", "block 5 -60 5").contains("5, -60, 5: minecraft:dirt"));
            assertTrue(run(g, "setblock 5 -60 4 minecraft:piston", "piston 5 -60 4 south").contains("was stopped"));
            run(g, "as Dev", "break 5 -60 5");
            ItemEntity drop = g.level().getEntitiesOfClass(ItemEntity.class, new AABB(new BlockPos(5, -60, 5)).inflate(1)).get(0);
            assertEquals("Dev", OwnershipService.owner(drop.getItem()).name());
            assertTrue(drop.isInvulnerable());
            run(g, "as Bob", "tp 5.5 -60 5.5", "tick 20");
            assertTrue(g.player("Bob").getInventory().countItem(Items.DIRT) == 0 && !drop.isRemoved());
            run(g, "as Dev", "tp 5.5 -60 5.5", "tick 2");
            assertTrue(drop.isRemoved());

            // Someone else's item in Bob's inventory is confiscated into Dev's recovery crate.
            ItemStack owned = new ItemStack(Items.DIAMOND, 2);
            owned.set(ModDataComponents.OWNER.get(), new OwnerData(g.player("Dev").getUUID(), "Dev"));
            g.player("Bob").getInventory().add(owned);
            String taken = String.join("\n", g.run("tick 40"));
            assertTrue(taken.contains("[Bob] Diamond belongs to Dev and was taken back."), taken);
            assertTrue(taken.contains("[Dev] Your Diamond was taken back from Bob. Recover it at the bank."), taken);
            assertEquals(0, g.player("Bob").getInventory().countItem(Items.DIAMOND));
            assertTrue(run(g, "as Bob", "/own recover").contains("You have nothing to recover."));
            assertTrue(run(g, "as Dev", "/own recover").contains("Recovered 1 items."));
            assertEquals(5, g.player("Dev").getInventory().countItem(Items.DIAMOND));
        } finally {
            g.stop();
        }
    }

    @Test
    void d5ClaimsHoldAgainstBlocksExplosionsPistonsFireMobsPvpAndEntities(@TempDir Path dir) {
        StandInLauncher g = StandInLauncher.start(dir, true, false);
        try {
            run(g, "join Dev", "/wallet add Dev 1000", "/claim", "join Bob", "as Bob");
            assertTrue(run(g, "break 3 -61 3").contains("Breaking minecraft:grass_block at 3, -61, 3 was cancelled"));
            assertTrue(run(g, "place 3 -60 3 minecraft:stone").contains("This land is claimed by Dev."));
            assertTrue(run(g, "useon 3 -61 3").contains(": FAIL"));

            // Explosions spare the claim until its flag is on; outside it they break blocks.
            assertTrue(run(g, "explode 8 -61 8 2").contains("0 blocks destroyed"));
            assertTrue(run(g, "explode 24 -61 8 2").contains("23 blocks destroyed"));
            // A piston outside the claim can't push into it; inside the claim it can.
            run(g, "setblock 17 -60 4 minecraft:piston", "setblock 16 -60 4 minecraft:stone", "setblock 14 -60 8 minecraft:stone");
            assertTrue(run(g, "piston 17 -60 4 west").contains("was stopped"));
            assertTrue(run(g, "piston 14 -60 9 north", "block 14 -60 7").contains("14, -60, 7: minecraft:stone"));
            // Fire is put out where fire spread is off.
            assertTrue(run(g, "setblock 4 -60 4 minecraft:fire").contains("it is now minecraft:air"));
            assertTrue(run(g, "setblock 20 -60 4 minecraft:fire").contains("it is now minecraft:fire"));
            // Natural hostile spawns, until the owner turns them off; spawners are never stopped.
            assertTrue(run(g, "spawn minecraft:zombie 3 -60 3").contains("Spawned"));
            run(g, "as Dev", "/claim flag hostile_spawns off", "/claim flag explosions on", "as Bob");
            assertTrue(run(g, "spawn minecraft:zombie 3 -60 3").contains("was stopped"));
            assertTrue(run(g, "spawn minecraft:zombie 3 -60 3 spawner").contains("Spawned"));
            // A mob's explosion asks the mob-griefing flag (off by default), a plain one only the explosions flag.
            assertTrue(run(g, "explode 8 -62 8 2 minecraft:zombie").contains("0 blocks destroyed"));
            String ex = run(g, "explode 8 -62 8 2");
            assertTrue(ex.contains("31 blocks destroyed"), ex);

            // Entities in the claim: a villager can't be used or hit by Bob, the owner can.
            run(g, "spawn minecraft:villager 6 -60 6 command");
            assertTrue(run(g, "interact minecraft:villager").contains(": FAIL"));
            assertTrue(run(g, "attack minecraft:villager").contains("The attack was cancelled"));
            assertTrue(run(g, "as Dev", "attack minecraft:villager").contains("Attacked Villager"));
            // PvP: allowed until the owner turns it off; then neither side can hit the other, even from outside.
            assertTrue(run(g, "as Bob", "tick 20", "attack Dev").contains("Attacked Dev"));
            run(g, "as Dev", "/claim flag pvp off", "as Bob", "tp 30 -60 30", "tick 20");
            assertTrue(run(g, "attack Dev").contains("[Bob] (action bar) PvP is turned off here."));
            assertEquals(Blocks.AIR, g.level().getBlockState(new BlockPos(4, -60, 4)).getBlock());
        } finally {
            g.stop();
        }
    }
}
