// Stand-in for Minecraft 1.20.1 (host): vanilla items the mod uses.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = Blocks.f_50016_.m_5456_();
    public static final Item f_42385_ = new PickaxeItem(6.0F, 250);
    public static final Item f_42415_ = new Item();

    private Items() {
    }
}
