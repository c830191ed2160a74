// Stand-in for NeoForge: net.neoforged.neoforge.network.handling.IPayloadContext.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

/** What a payload handler knows about the message: who sent or receives it, and the receiving side's work queue. */
public interface IPayloadContext {
    /** The server-side sender for serverbound payloads, the local player for clientbound ones. */
    Player player();

    /** Runs the work on the receiving side's main thread (its next tick). */
    CompletableFuture<Void> enqueueWork(Runnable work);
}
