// Stand-in for Minecraft: net.minecraft.world.item.component.Unbreakable (marks a stack that takes no damage).
package net.minecraft.world.item.component;

public record Unbreakable(boolean showInTooltip) {}
