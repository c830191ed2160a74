// Stand-in for Minecraft: net.minecraft.server.level.ServerBossEvent.
package net.minecraft.server.level;

public class ServerBossEvent {
}
