// Stand-in for Minecraft: net.minecraft.client.gui.components.Tooltip.
package net.minecraft.client.gui.components;

public class Tooltip {
}
