// Stand-in for Open Parties and Claims: xaero.pac.common.server.claims.action.listener.api.IClaimActionListenerAPI.
package xaero.pac.common.server.claims.action.listener.api;

public interface IClaimActionListenerAPI {
}
