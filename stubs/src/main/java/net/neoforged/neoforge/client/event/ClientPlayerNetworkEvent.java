// Stand-in for NeoForge: net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.
package net.neoforged.neoforge.client.event;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;

/** The client's player joins or leaves a world. */
public abstract class ClientPlayerNetworkEvent extends Event {
    /**
     * NeoForge also carries the game mode and connection, and types this as LocalPlayer.
     */
    @Nullable
    private final Player player;

    protected ClientPlayerNetworkEvent(@Nullable Player player) {
        this.player = player;
    }

    @Nullable
    public Player getPlayer() {
        return player;
    }

    public static class LoggingIn extends ClientPlayerNetworkEvent {
        public LoggingIn(Player player) {
            super(player);
        }
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(@Nullable Player player) {
            super(player);
        }
    }
}
