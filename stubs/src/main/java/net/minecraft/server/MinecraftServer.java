// Stand-in for Minecraft: net.minecraft.server.MinecraftServer.
package net.minecraft.server;

public class MinecraftServer {
}
