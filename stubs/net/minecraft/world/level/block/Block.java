// Stand-in for Minecraft 1.20.1 (host): block type with its plain physical traits.
package net.minecraft.world.level.block;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Block traits here are plain constructor fields rather than Minecraft's Properties object, and
 * every state reads them directly.
 */
public class Block implements ItemLike {
    public final float destroySpeed;
    public final boolean solid;
    public final boolean replaceable;
    public final boolean water;
    public final Set<TagKey<Block>> tags;
    private final BlockState defaultState;
    private Item item;

    public Block(float destroySpeed, boolean solid, boolean replaceable, boolean water, Set<TagKey<Block>> tags) {
        this.destroySpeed = destroySpeed;
        this.solid = solid;
        this.replaceable = replaceable;
        this.water = water;
        this.tags = tags;
        this.defaultState = new BlockState(this, defaultValues());
    }

    protected Map<Property<?>, Comparable<?>> defaultValues() {
        return Map.of();
    }

    public final BlockState m_49966_() {
        return defaultState;
    }

    public MutableComponent m_49954_() {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(this);
        return Component.m_237113_("block." + id.getNamespace() + "." + id.getPath());
    }

    @Override
    public Item m_5456_() {
        if (item == null) {
            item = new BlockItem(this);
        }
        return item;
    }

    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    /** A scheduled tick pops a block that can no longer stay where it is. */
    public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Minecraft's base block does nothing on a scheduled tick, but this stub removes any block
        // that fails its survival check.
        if (!state.m_60710_(level, pos)) {
            level.m_46961_(pos, true);
        }
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.f_256975_.m_7981_(this) + "}";
    }
}
