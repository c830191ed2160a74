// Stand-in for Open Parties and Claims: xaero.pac.common.claims.api.SpecialClaimOwners.
package xaero.pac.common.claims.api;

public class SpecialClaimOwners {
}
