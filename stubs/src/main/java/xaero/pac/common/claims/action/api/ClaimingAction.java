// Stand-in for Open Parties and Claims: xaero.pac.common.claims.action.api.ClaimingAction.
package xaero.pac.common.claims.action.api;

/** What a player does to a chunk. */
public enum ClaimingAction {
    CLAIM,
    UNCLAIM,
    UNCLAIM_UNANCHORED,
    FORCELOAD,
    UNFORCELOAD
}
