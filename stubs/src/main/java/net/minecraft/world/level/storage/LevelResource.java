// Stand-in for Minecraft: net.minecraft.world.level.storage.LevelResource.
package net.minecraft.world.level.storage;

public class LevelResource {
}
