// Stand-in for NeoForge: net.neoforged.neoforge.gametest.PrefixGameTestTemplate.
package net.neoforged.neoforge.gametest;

public class PrefixGameTestTemplate {
}
