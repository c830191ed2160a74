// Stand-in for NeoForge: net.neoforged.neoforge.client.settings.KeyConflictContext.
package net.neoforged.neoforge.client.settings;

/** Where a key mapping is active: always, only in game (no screen open), or only in screens. */
public enum KeyConflictContext {
    UNIVERSAL,
    GUI,
    IN_GAME
}
