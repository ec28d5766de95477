// Stand-in for Minecraft 1.20.1 (host): a 16x16 column of the level.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ChunkAccess {
    private final Level level;
    private final int chunkX;
    private final int chunkZ;

    public ChunkAccess(Level level, int chunkX, int chunkZ) {
        this.level = level;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    public BlockState getBlockState(BlockPos pos) {
        if (pos.m_123341_() >> 4 != chunkX || pos.m_123343_() >> 4 != chunkZ) {
            throw new IllegalArgumentException(pos + " is outside chunk " + chunkX + "," + chunkZ);
        }
        return level.m_8055_(pos);
    }
}
