// Stand-in for NeoForge: net.neoforged.fml.ModContainer.
package net.neoforged.fml;

public class ModContainer {
}
