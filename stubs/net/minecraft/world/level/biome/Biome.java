// Stand-in for Minecraft 1.20.1 (host): a biome; its tags live on its Holder.
package net.minecraft.world.level.biome;

public final class Biome {
}
