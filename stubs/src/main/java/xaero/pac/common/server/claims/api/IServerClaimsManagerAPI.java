// Stand-in for Open Parties and Claims: xaero.pac.common.server.claims.api.IServerClaimsManagerAPI.
package xaero.pac.common.server.claims.api;

public class IServerClaimsManagerAPI {
}
