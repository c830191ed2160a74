// Stand-in for NeoForge: net.neoforged.api.distmarker.Dist.
package net.neoforged.api.distmarker;

public class Dist {
}
