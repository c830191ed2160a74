// Stand-in for NeoForge: net.neoforged.fml.common.Mod.
package net.neoforged.fml.common;

public class Mod {
}
