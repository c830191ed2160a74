// Stand-in for Minecraft: net.minecraft.commands.SharedSuggestionProvider.
package net.minecraft.commands;

public class SharedSuggestionProvider {
}
