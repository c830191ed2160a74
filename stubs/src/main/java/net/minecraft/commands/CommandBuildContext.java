// Stand-in for Minecraft: net.minecraft.commands.CommandBuildContext.
package net.minecraft.commands;

public class CommandBuildContext {
}
