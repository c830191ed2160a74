// Stand-in for NeoForge: net.neoforged.neoforge.energy.IEnergyStorage.
package net.neoforged.neoforge.energy;

public class IEnergyStorage {
}
