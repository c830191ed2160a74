// Stand-in for Open Parties and Claims: xaero.pac.common.server.claims.action.listener.override.api.ClaimActionPermissionOverride.
package xaero.pac.common.server.claims.action.listener.override.api;

public class ClaimActionPermissionOverride {
}
