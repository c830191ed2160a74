// Stand-in for NeoForge: net.neoforged.fml.ModList.
package net.neoforged.fml;

public class ModList {
}
