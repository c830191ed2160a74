// Stand-in for Brigadier: the range check the number argument types share.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.Errors;

final class Ranges {
    private Ranges() {
    }

    /** The value read from start, or an error pointing at it when it is below the minimum or above the maximum. */
    static <N> N check(StringReader reader, int start, N value, boolean tooSmall, boolean tooBig, N minimum, N maximum)
            throws CommandSyntaxException {
        if (tooSmall) {
            reader.setCursor(start);
            throw Errors.TOO_SMALL.createWithContext(reader, value, minimum);
        }
        if (tooBig) {
            reader.setCursor(start);
            throw Errors.TOO_BIG.createWithContext(reader, value, maximum);
        }
        return value;
    }
}
