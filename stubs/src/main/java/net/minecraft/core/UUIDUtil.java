// Stand-in for Minecraft: net.minecraft.core.UUIDUtil.
package net.minecraft.core;

public class UUIDUtil {
}
