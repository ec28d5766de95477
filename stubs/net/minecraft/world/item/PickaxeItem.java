// Stand-in for Minecraft 1.20.1 (host): pickaxe; fast and correct on pickaxe-mineable blocks.
package net.minecraft.world.item;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

public class PickaxeItem extends Item {
    private final float speed;

    public PickaxeItem(float speed, int durability) {
        super(durability);
        this.speed = speed;
    }

    @Override
    public float getDestroySpeed(ItemStack stack, BlockState state) {
        return state.m_204336_(BlockTags.MINEABLE_WITH_PICKAXE) ? speed : 1.0F;
    }

    @Override
    public boolean isCorrectToolForDrops(BlockState state) {
        // Tool tier is ignored, while a Minecraft pickaxe also needs a high enough tier.
        return state.m_204336_(BlockTags.MINEABLE_WITH_PICKAXE) || super.isCorrectToolForDrops(state);
    }
}
