// Stand-in for Minecraft 1.20.1 (host): base of sign blocks, which hold a SignBlockEntity.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.world.level.block.entity.SignBlockEntity;

public abstract class SignBlock extends Block {
    protected SignBlock() {
        super(1.0F, false, false, false, Set.of());
    }

    public SignBlockEntity newBlockEntity() {
        return new SignBlockEntity();
    }
}
