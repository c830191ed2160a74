// Stand-in for Minecraft: net.minecraft.commands.Commands.
package net.minecraft.commands;

public class Commands {
}
