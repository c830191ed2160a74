// Stand-in for NeoForge: net.neoforged.neoforge.common.util.TriState.
package net.neoforged.neoforge.common.util;

/** Yes, no, or leave it to the default. */
public enum TriState {
    TRUE,
    DEFAULT,
    FALSE;

    public boolean isTrue() {
        return this == TRUE;
    }

    public boolean isFalse() {
        return this == FALSE;
    }

    public boolean isDefault() {
        return this == DEFAULT;
    }
}
