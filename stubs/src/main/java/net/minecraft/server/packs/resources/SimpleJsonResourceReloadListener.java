// Stand-in for Minecraft: net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener.
package net.minecraft.server.packs.resources;

public class SimpleJsonResourceReloadListener {
}
