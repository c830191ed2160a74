// Stand-in for Minecraft: net.minecraft.client.gui.screens.ConfirmScreen.
package net.minecraft.client.gui.screens;

public class ConfirmScreen {
}
