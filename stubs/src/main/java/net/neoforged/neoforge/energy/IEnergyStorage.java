// Stand-in for NeoForge: net.neoforged.neoforge.energy.IEnergyStorage.
package net.neoforged.neoforge.energy;

/** Stored energy (FE). */
public interface IEnergyStorage {
    int getEnergyStored();

    int getMaxEnergyStored();
}
