// Stand-in for Minecraft: net.minecraft.world.item.component.Tool.
package net.minecraft.world.item.component;

public class Tool {
}
