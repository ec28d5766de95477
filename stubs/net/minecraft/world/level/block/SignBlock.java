// Stand-in for Minecraft 1.20.1 (host): base of sign blocks, which hold a SignBlockEntity.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class SignBlock extends Block {
    protected SignBlock() {
        super(1.0F, false, false, false, Set.of());
    }

    public SignBlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SignBlockEntity(pos, state);
    }
}
