// Stand-in for Open Parties and Claims: xaero.pac.common.claims.action.api.ClaimingAction.
package xaero.pac.common.claims.action.api;

public class ClaimingAction {
}
