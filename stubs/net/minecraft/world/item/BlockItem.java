// Stand-in for Minecraft 1.20.1 (host): the item form of a block.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block) {
        this.block = block;
    }

    @Override
    public String toString() {
        return block.toString();
    }
}
