// Stand-in for Minecraft: net.minecraft.client.DeltaTracker, the frame's partial tick.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = fixed(0f);
    DeltaTracker ONE = fixed(1f);

    float getGameTimeDeltaTicks();

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getRealtimeDeltaTicks();

    static DeltaTracker fixed(float partial) {
        return new DeltaTracker() {
            // In this stub, ZERO and ONE both return 1 for whole-tick and realtime deltas, unlike
            // Minecraft, whose ZERO and ONE return their own value from all three methods.
            public float getGameTimeDeltaTicks() { return 1f; }
            public float getGameTimeDeltaPartialTick(boolean runsNormally) { return partial; }
            public float getRealtimeDeltaTicks() { return 1f; }
        };
    }
}
