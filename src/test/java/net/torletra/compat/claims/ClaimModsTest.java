package net.torletra.compat.claims;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.StandInLauncher;
import net.torletra.config.TorleTraConfig;
import net.torletra.land.ClaimLedger;
import net.torletra.wallet.WalletManager;

import xaero.pac.common.server.api.OpenPACServerAPI;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job D7: claims made with Open Parties and Claims or FTB Chunks are charged, refused when unaffordable, and reconciled at start. */
class ClaimModsTest {

    @BeforeEach
    void withClaimMods() {
        System.setProperty("standin.mods", "justquests,openpartiesandclaims,ftbchunks");
    }

    @AfterEach
    void withoutClaimMods() {
        System.clearProperty("standin.mods");
    }

    static String run(StandInLauncher g, String... lines) {
        return String.join("\n", g.runAll(lines));
    }

    /** Each mod: a claim is charged, an unaffordable one is refused (or undone), a release is recorded. */
    @Test
    void d7ClaimsThroughEitherModAreChargedAndRefusedWhenUnaffordable(@TempDir Path dir) {
        StandInLauncher g = StandInLauncher.start(dir, true, false);
        try {
            run(g, "join Dev", "/wallet add Dev 250", "join Bob");
            assertTrue(run(g, "opac claim").contains("Claimed chunk 0, 0 for $100.00. Rent is now $5.00 a day."));
            ClaimLedger ledger = ClaimLedger.get(g.server());
            assertEquals("openpartiesandclaims", ledger.get("minecraft:overworld", 0, 0).provider());
            assertTrue(run(g, "as Bob", "opac claim").contains("Open Parties and Claims refused"));
            run(g, "as Dev", "tp 20 -60 5");
            assertTrue(run(g, "ftbchunks claim").contains("Claimed chunk 1, 0 for $100.00. Rent is now $5.00 a day."));
            assertTrue(ledger.get("minecraft:overworld", 1, 0).landKey().startsWith("ftbteam:"));   // a team's land of its own
            assertEquals(50_00, WalletManager.getBalance(g.player("Dev")));

            run(g, "tp 40 -60 5");
            assertTrue(run(g, "opac claim").contains("refused: You can't afford this claim ($112.00)."));
            String ftb = run(g, "ftbchunks claim");
            assertTrue(ftb.contains("Claiming costs $112.00. Your land account has $0.00 and your wallet $50.00."), ftb);
            assertTrue(run(g, "ftbchunks unclaim").contains("could not unclaim"));   // the unpaid claim was undone
            assertNull(ledger.get("minecraft:overworld", 2, 0));
            assertEquals(50_00, WalletManager.getBalance(g.player("Dev")));

            assertTrue(run(g, "tp 0 -60 0", "opac unclaim").contains("Released chunk 0, 0"));
            assertNull(ledger.get("minecraft:overworld", 0, 0));
        } finally {
            g.stop();
        }
    }

    /** Claims made while charging was off are adopted at the next start (the claims read back from the world folder);
     *  ledger rows whose claim is gone are dropped. */
    @Test
    void d7ClaimsAreReconciledAtStart(@TempDir Path dir) {
        StandInLauncher g = StandInLauncher.start(dir, true, false);
        try {
            run(g, "join Dev", "/wallet add Dev 500", "opac claim", "tp 20 -60 5", "ftbchunks claim");
            TorleTraConfig.CHARGE_OTHER_CLAIM_MODS.set(false);
            run(g, "tp 40 -60 5", "opac claim", "tp 60 -60 5", "ftbchunks claim");
            TorleTraConfig.CHARGE_OTHER_CLAIM_MODS.set(true);
            assertNull(ClaimLedger.get(g.server()).get("minecraft:overworld", 2, 0));
            // A claim that expires inside the mod, without telling its listeners, leaves a stale ledger row.
            OpenPACServerAPI.get(g.server()).getServerClaimsManager().unclaim(ResourceLocation.parse("minecraft:overworld"), 0, 0);
            assertTrue(ClaimLedger.get(g.server()).get("minecraft:overworld", 0, 0) != null);
        } finally {
            g.stop();
        }
        g = StandInLauncher.start(dir, true, false);
        try {
            ClaimLedger ledger = ClaimLedger.get(g.server());
            assertEquals("openpartiesandclaims", ledger.get("minecraft:overworld", 2, 0).provider());
            assertEquals("ftbchunks", ledger.get("minecraft:overworld", 3, 0).provider());
            assertEquals("ftbchunks", ledger.get("minecraft:overworld", 1, 0).provider());
            assertNull(ledger.get("minecraft:overworld", 0, 0));
            assertEquals(3, ledger.byProvider("openpartiesandclaims").size() + ledger.byProvider("ftbchunks").size());
        } finally {
            g.stop();
        }
    }
}
