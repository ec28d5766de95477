// Stand-in for Minecraft 1.20.1 (host): item type.
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

public class Item implements ItemLike {
    private final int maxDamage;

    public Item() {
        this(0);
    }

    protected Item(int maxDamage) {
        this.maxDamage = maxDamage;
    }

    public int getMaxDamage() {
        return maxDamage;
    }

    public float getDestroySpeed(ItemStack stack, BlockState state) {
        return 1.0F;
    }

    /**
     * Counts every block outside the pickaxe tag as correct, while Minecraft's base item returns
     * false.
     */
    public boolean isCorrectToolForDrops(BlockState state) {
        return !state.m_204336_(net.minecraft.tags.BlockTags.MINEABLE_WITH_PICKAXE);
    }

    public ItemStack m_7968_() {
        return new ItemStack(this);
    }

    @Override
    public Item m_5456_() {
        return this;
    }
}
