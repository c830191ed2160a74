// Stand-in for Minecraft: net.minecraft.server.ReloadableServerRegistries.
package net.minecraft.server;

public class ReloadableServerRegistries {
}
