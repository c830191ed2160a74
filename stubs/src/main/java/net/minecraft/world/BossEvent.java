// Stand-in for Minecraft: net.minecraft.world.BossEvent.
package net.minecraft.world;

public class BossEvent {
}
