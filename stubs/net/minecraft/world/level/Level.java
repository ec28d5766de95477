// Stand-in for Minecraft 1.20.1 (host): a level: blocks by position (air by default), block entities, entities, time, sounds.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public abstract class Level implements LevelReader {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.create(
            ResourceKey.createRegistryKey(new ResourceLocation("minecraft", "dimension")),
            new ResourceLocation("minecraft", "overworld"));
    private static final int MIN_Y = -64;
    private static final int MAX_Y = 320;

    public final RandomSource f_46441_ = RandomSource.create();
    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    private final Holder.Reference<Biome> biome = new Holder.Reference<>();
    private final DamageSources damageSources = new DamageSources();
    private final RegistryAccess registryAccess = new RegistryAccess() {
        @Override
        @SuppressWarnings("unchecked")
        public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
            // Only one registry is served and any other key throws, whereas Minecraft's registry
            // access holds every loaded registry.
            if (key.equals(Registries.f_256747_)) {
                return (Registry<E>) BuiltInRegistries.f_256975_;
            }
            throw new IllegalStateException("Missing registry: " + key);
        }
    };
    protected long gameTime;
    protected long dayTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.f_46443_ = isClientSide;
    }

    public abstract MinecraftServer m_7654_();

    public abstract List<? extends Player> players();

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public RegistryAccess m_9598_() {
        return registryAccess;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    // Time

    public long m_46467_() {
        return gameTime;
    }

    public long m_46468_() {
        return dayTime;
    }

    // Blocks

    public boolean m_46749_(BlockPos pos) {
        // Only height is checked; Minecraft also rejects x or z beyond 30 million.
        return pos.m_123342_() >= MIN_Y && pos.m_123342_() < MAX_Y;
    }

    public ChunkAccess m_46865_(BlockPos pos) {
        // Returns a new empty chunk on every call, not the chunk that holds the position.
        return new ChunkAccess();
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : Blocks.f_50016_.m_49966_();
    }

    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** Flag 2 sends the change to clients. A sign block gets its block entity. */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        // Flags are ignored, and no neighbour updates or block place and remove hooks run as in
        // Minecraft; only sign blocks get a block entity.
        if (!m_46749_(pos)) {
            return false;
        }
        BlockState old = m_8055_(pos);
        if (old.equals(state)) {
            return false;
        }
        if (state.m_60795_()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, state);
        }
        BlockEntity blockEntity = blockEntities.get(pos);
        if (blockEntity != null && old.m_60734_() != state.m_60734_()) {
            blockEntities.remove(pos);
            blockEntity = null;
        }
        if (state.m_60734_() instanceof SignBlock sign && blockEntity == null) {
            blockEntities.put(pos, sign.newBlockEntity());
        }
        return true;
    }

    public boolean m_46961_(BlockPos pos, boolean drop) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) {
            return false;
        }
        // Drops one item of the block itself instead of rolling its loot table, and shows no break
        // effect.
        if (drop && !f_46443_) {
            addFreshEntity(new ItemEntity(this, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                    new ItemStack(state.m_60734_())));
        }
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /** No clients connect to the stand-in, so there is no one to send the block to. */
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** True when no non-air block is above the position. */
    public boolean m_45527_(BlockPos pos) {
        for (BlockPos p : blocks.keySet()) {
            if (p.m_123341_() == pos.m_123341_() && p.m_123343_() == pos.m_123343_() && p.m_123342_() > pos.m_123342_()) {
                return false;
            }
        }
        return true;
    }

    /** Sky light (15 by day, 4 at night) where the sky is visible; dark elsewhere, as there are no light blocks. */
    public int m_46803_(BlockPos pos) {
        if (!m_45527_(pos)) {
            return 0;
        }
        long timeOfDay = dayTime % 24000L;
        return timeOfDay >= 13000L && timeOfDay < 23000L ? 4 : 15;
    }

    public Holder<Biome> m_204166_(BlockPos pos) {
        // Every position gives the same biome holder.
        return biome;
    }

    // Entities

    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.contains(entity)) {
            return false;
        }
        entities.add(entity);
        return true;
    }

    public Iterable<Entity> getAllEntities() {
        return List.copyOf(entities);
    }

    public Player m_46003_(UUID id) {
        for (Player player : players()) {
            if (player.m_20148_().equals(id)) {
                return player;
            }
        }
        return null;
    }

    /** Nearest player within maxDist (negative = any distance); true skips creative players too, spectators always. */
    public Player m_45924_(double x, double y, double z, double maxDist, boolean skipCreative) {
        Player nearest = null;
        double best = -1.0;
        for (Player player : players()) {
            if (player.m_5833_() || skipCreative && player.isCreative()) {
                continue;
            }
            double d = player.m_20238_(new net.minecraft.world.phys.Vec3(x, y, z));
            if ((maxDist < 0.0 || d < maxDist * maxDist) && (best < 0.0 || d < best)) {
                best = d;
                nearest = player;
            }
        }
        return nearest;
    }

    // Sounds

    /** No one listens on the stand-in server. */
    public void playSound(double x, double y, double z, SoundEvent sound, float volume, float pitch) {
    }
}
