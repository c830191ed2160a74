// Stand-in for NeoForge: net.neoforged.neoforge.capabilities.Capabilities.
package net.neoforged.neoforge.capabilities;

public class Capabilities {
    public static class EnergyStorage {
    }
    public static class FluidHandler {
    }
}
