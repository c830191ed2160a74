// Stand-in for Minecraft: net.minecraft.gametest.framework.GameTest.
package net.minecraft.gametest.framework;

public class GameTest {
}
