// Stand-in for Minecraft 1.20.1 (host): a 16x16 column of the level.
package net.minecraft.world.level.chunk;

public class ChunkAccess {
}
