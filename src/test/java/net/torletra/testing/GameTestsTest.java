/*
 * Each test starts a StandInLauncher game in its own temporary folder, runs one console command
 * and judges the run by the last output line. The game is stopped in a finally block, so a failed
 * assertion still shuts it down.
 */
package net.torletra.testing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.neoforged.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs G1 and G2: the mod's own game tests all pass, and /torletra selftest finds nothing broken. */
class GameTestsTest {

    @Test
    void everyGameTestPasses(@TempDir Path dir) {
        StandInLauncher game = StandInLauncher.start(dir, true, false);
        try {
            List<String> out = game.run("gametest");
            // The summary is the last line; the whole output is joined into the failure message so
            // a failure can be read from it.
            assertEquals("35 passed, 0 failed", out.get(out.size() - 1), String.join("\n", out));
        } finally {
            game.stop();
        }
    }

    @Test
    void selftestReportsNothingBroken(@TempDir Path dir) {
        StandInLauncher game = StandInLauncher.start(dir, true, false);
        try {
            List<String> out = game.run("/torletra selftest");
            String sum = out.get(out.size() - 1);
            // Pass and warning counts may be any number; only a zero failure count, on a line
            // tagged [Server], is required.
            assertTrue(sum.matches("\\[Server\\] \\d+ passed, \\d+ warnings, 0 failed"), String.join("\n", out));
        } finally {
            game.stop();
        }
    }
}
