// Stand-in for Minecraft: net.minecraft.server.level.ServerBossEvent (a boss bar shown to a set of players).
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(UUID.randomUUID(), name, color, overlay);
    }

    /**
     * No packet is sent here, unlike Minecraft; the bar is only recorded in the player's bossBars
     * set.
     */
    public void addPlayer(ServerPlayer player) { if (players.add(player)) player.bossBars().add(this); }
    public void removePlayer(ServerPlayer player) { if (players.remove(player)) player.bossBars().remove(this); }

    public void removeAllPlayers() {
        for (ServerPlayer p : players) p.bossBars().remove(this);
        players.clear();
    }

    public Collection<ServerPlayer> getPlayers() { return Collections.unmodifiableSet(players); }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
}
