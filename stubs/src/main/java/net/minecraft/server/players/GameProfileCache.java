// Stand-in for Minecraft: net.minecraft.server.players.GameProfileCache.
package net.minecraft.server.players;

public class GameProfileCache {
}
