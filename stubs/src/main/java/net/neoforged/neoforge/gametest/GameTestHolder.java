// Stand-in for NeoForge: net.neoforged.neoforge.gametest.GameTestHolder.
package net.neoforged.neoforge.gametest;

public class GameTestHolder {
}
