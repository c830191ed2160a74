// Stand-in for Open Parties and Claims: xaero.pac.common.server.claims.action.listener.override.api.ClaimActionPermissionOverrideType.
package xaero.pac.common.server.claims.action.listener.override.api;

/** Whether a listener lets a claim action go ahead (NONE) or stops it (INTERRUPT). */
public enum ClaimActionPermissionOverrideType {
    NONE,
    INTERRUPT
}
