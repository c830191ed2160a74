// Stand-in for Open Parties and Claims: xaero.pac.common.claims.api.SpecialClaimOwners.
package xaero.pac.common.claims.api;

import java.util.UUID;

/** Owner ids that are not players. */
public final class SpecialClaimOwners {
    public static final UUID SERVER = new UUID(0L, 0L);
    public static final UUID EXPIRED = new UUID(0L, 1L);

    private SpecialClaimOwners() {
    }
}
