// Stand-in for Minecraft 1.20.1 (host): the built-in registries.
package net.minecraft.core.registries;

import java.lang.invoke.MethodHandles;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final DefaultedRegistry<Block> f_256975_ = new DefaultedRegistry<>(new ResourceLocation("minecraft", "air"));

    static {
        // Blocks fills the registry as it initializes.
        try {
            MethodHandles.lookup().ensureInitialized(Blocks.class);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private BuiltInRegistries() {
    }
}
