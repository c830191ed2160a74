// Stand-in for Minecraft: net.minecraft.commands.CommandBuildContext.
package net.minecraft.commands;

/** Handed to argument types that look things up in registries; the built-in registries serve them here. */
public class CommandBuildContext {
    public CommandBuildContext() { }
}
