// Stand-in for Open Parties and Claims: xaero.pac.common.server.claims.action.listener.override.api.ClaimActionPermissionOverrideType.
package xaero.pac.common.server.claims.action.listener.override.api;

public class ClaimActionPermissionOverrideType {
}
