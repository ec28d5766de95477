// Stand-in for Minecraft 1.20.1 (host): standing sign with 16 rotations; needs a solid block below.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Only the rotation property exists here, whereas Minecraft's standing sign also carries a
 * waterlogged property.
 */
public class StandingSignBlock extends SignBlock {
    public static final IntegerProperty f_56987_ = IntegerProperty.create("rotation", 0, 15);

    @Override
    protected Map<Property<?>, Comparable<?>> defaultValues() {
        return Map.of(f_56987_, 0);
    }

    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return level.m_8055_(pos.m_7495_()).m_280296_();
    }
}
