// Stand-in for Minecraft: net.minecraft.nbt.DoubleTag, a double number tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class DoubleTag extends NumericTag {
    private final double data;

    private DoubleTag(double data) { this.data = data; }

    /**
     * Always makes a new tag, unlike the game, which returns one shared tag for zero.
     */
    public static DoubleTag valueOf(double data) { return new DoubleTag(data); }

    public double getAsDouble() { return data; }
    @Override public Number getAsNumber() { return data; }
    @Override public byte getId() { return TAG_DOUBLE; }
    @Override public Tag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException { out.writeDouble(data); }
    @Override public String toString() { return data + "d"; }
}
