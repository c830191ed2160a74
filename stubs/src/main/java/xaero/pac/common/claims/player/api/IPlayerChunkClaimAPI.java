// Stand-in for Open Parties and Claims: xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI.
package xaero.pac.common.claims.player.api;

public class IPlayerChunkClaimAPI {
}
