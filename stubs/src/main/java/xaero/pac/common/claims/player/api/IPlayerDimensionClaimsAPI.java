// Stand-in for Open Parties and Claims: xaero.pac.common.claims.player.api.IPlayerDimensionClaimsAPI.
package xaero.pac.common.claims.player.api;

public class IPlayerDimensionClaimsAPI {
}
