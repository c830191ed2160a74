// Stand-in for Minecraft: one state of a block (the block plus its property values).
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public Block getBlock() { return owner; }
    public Holder<Block> getBlockHolder() { return owner.builtInRegistryHolder(); }
    public Map<Property<?>, Comparable<?>> getValues() { return values; }

    public boolean hasProperty(Property<?> p) { return values.containsKey(p); }

    public <T extends Comparable<T>> T getValue(Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + owner);
        return p.getValueClass().cast(v);
    }

    public <T extends Comparable<T>> java.util.Optional<T> getOptionalValue(Property<T> p) {
        Comparable<?> v = values.get(p);
        return v == null ? java.util.Optional.empty() : java.util.Optional.of(p.getValueClass().cast(v));
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V value) {
        Comparable<?> old = values.get(p);
        if (old == null) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + owner);
        if (old.equals(value)) return this;
        if (!p.getPossibleValues().contains(value))
            throw new IllegalArgumentException("Cannot set property " + p + " to " + value + " on " + owner);
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(p, value);
        return owner.getStateDefinition().get(Map.copyOf(next));
    }

    public <T extends Comparable<T>> BlockState cycle(Property<T> p) {
        java.util.List<T> all = p.getPossibleValues();
        T cur = getValue(p);
        return setValue(p, all.get((all.indexOf(cur) + 1) % all.size()));
    }

    public boolean is(Block block) { return owner == block; }
    public boolean is(TagKey<Block> tag) { return owner.builtInRegistryHolder().is(tag); }
    public boolean isAir() { return owner.properties().isAir(); }
    public boolean canBeReplaced() { return owner.properties().isReplaceable(); }
    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.properties().destroyTime(); }
    public boolean requiresCorrectToolForDrops() { return owner.properties().requiresTool(); }
    public int getLightEmission() { return owner.properties().lightEmission(this); }
    public boolean isSignalSource() { return owner.isSignalSource(this); }
    public boolean hasAnalogOutputSignal() { return owner.hasAnalogOutputSignal(this); }
    public boolean ignitedByLava() { return owner.properties().isIgnitedByLava(); }
    public net.minecraft.world.level.block.SoundType getSoundType() { return owner.properties().soundType(); }
    public MapColor getMapColor(BlockGetter level, BlockPos pos) { return owner.properties().mapColor(); }
    public PushReaction getPistonPushReaction() { return owner.properties().pushReaction(); }
    public RenderShape getRenderShape() { return owner.getRenderShape(this); }
    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }
    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return owner.getShape(this, level, pos, ctx); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return owner.getCollisionShape(this, level, pos, CollisionContext.empty()); }
    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos).isFullBlock(); }
    public boolean canOcclude() { return owner.properties().canOcclude(); }
    public boolean hasBlockEntity() { return owner instanceof net.minecraft.world.level.block.EntityBlock; }
    public FluidState getFluidState() { return owner.getFluidState(this); }
    public <T extends net.minecraft.world.level.block.entity.BlockEntity> net.minecraft.world.level.block.entity.BlockEntityTicker<T> getTicker(
            net.minecraft.world.level.Level level, net.minecraft.world.level.block.entity.BlockEntityType<T> type) {
        return owner instanceof net.minecraft.world.level.block.EntityBlock eb ? eb.getTicker(level, this, type) : null;
    }
    public BlockState rotate(Rotation rot) { return owner.rotate(this, rot); }
    public BlockState mirror(Mirror mirror) { return owner.mirror(this, mirror); }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder("Block{").append(owner.getRegistryName()).append('}');
        if (!values.isEmpty()) {
            sb.append('[');
            boolean first = true;
            for (Property<?> p : owner.getStateDefinition().getProperties()) {
                if (!first) sb.append(',');
                first = false;
                sb.append(p.getName()).append('=').append(name(p));
            }
            sb.append(']');
        }
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private <T extends Comparable<T>> String name(Property<T> p) { return p.getName((T) values.get(p)); }
}
