// Stand-in for Minecraft: net.minecraft.client.Screenshot.
package net.minecraft.client;

public class Screenshot {
}
