// Stand-in for Minecraft 1.20.1 (host): biome tags.
package net.minecraft.tags;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public final class BiomeTags {
    public static final TagKey<Biome> f_207611_ = TagKey.create(
            ResourceKey.createRegistryKey(new ResourceLocation("minecraft", "worldgen/biome")),
            new ResourceLocation("minecraft", "is_forest"));

    private BiomeTags() {
    }
}
