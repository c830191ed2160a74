// Stand-in for Minecraft: net.minecraft.network.chat.ComponentUtils.
package net.minecraft.network.chat;

import java.util.Collection;
import java.util.function.Function;

public class ComponentUtils {
    public static MutableComponent formatList(Collection<? extends Component> items, Component separator) {
        return formatList(items, separator, c -> c);
    }

    public static <T> MutableComponent formatList(Collection<? extends T> items, Component separator,
                                                  Function<T, Component> toText) {
        MutableComponent out = Component.empty();
        // A single item still comes back nested under an empty component, unlike the game, which
        // returns a copy of that item.
        boolean first = true;
        for (T t : items) {
            if (!first) out.append(separator);
            out.append(toText.apply(t));
            first = false;
        }
        return out;
    }
}
