// Stand-in for Minecraft: net.minecraft.server.packs.repository.PackRepository (which data packs are on).
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class PackRepository {
    private final List<String> selected = new ArrayList<>();

    /** The host lists the packs it loaded, e.g. "vanilla", "mod_data". */
    public void setSelected(Collection<String> ids) {
        selected.clear();
        selected.addAll(ids);
    }

    public Collection<String> getSelectedIds() { return Collections.unmodifiableList(selected); }
}
