// Stand-in for Minecraft 1.20.1 (host): the vanilla blocks the mod and its tests use.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;

/**
 * Only six blocks exist here, whereas Minecraft's Blocks holds every vanilla block.
 */
public final class Blocks {
    public static final Block f_50016_ = register("air", new Block(0.0F, false, true, false, Set.of()));
    public static final Block f_50069_ = register("stone", new Block(1.5F, true, false, false,
            Set.of(BlockTags.f_144266_, BlockTags.MINEABLE_WITH_PICKAXE)));
    public static final Block f_152550_ = register("deepslate", new Block(3.0F, true, false, false,
            Set.of(BlockTags.f_144267_, BlockTags.MINEABLE_WITH_PICKAXE)));
    public static final Block f_50752_ = register("bedrock", new Block(-1.0F, true, false, false, Set.of()));
    public static final Block WATER = register("water", new Block(100.0F, false, true, true, Set.of()));
    public static final Block f_50095_ = register("oak_sign", new StandingSignBlock());

    private Blocks() {
    }

    private static Block register(String name, Block block) {
        return BuiltInRegistries.f_256975_.register(new ResourceLocation("minecraft", name), block);
    }
}
