// Stand-in for Minecraft 1.20.1 (host): read access to a level.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelReader extends BlockGetter {
    boolean m_45527_(BlockPos pos);
}
