// Stand-in for Open Parties and Claims: xaero.pac.common.claims.player.api.IPlayerClaimInfoAPI.
package xaero.pac.common.claims.player.api;

public class IPlayerClaimInfoAPI {
}
