// Stand-in for Minecraft: net.minecraft.gametest.framework.GameTestHelper.
package net.minecraft.gametest.framework;

public class GameTestHelper {
}
