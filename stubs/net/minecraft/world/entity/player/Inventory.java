// Stand-in for Minecraft 1.20.1 (host): player inventory of 36 slots.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    private static final int SIZE = 36;

    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(SIZE, ItemStack.f_41583_));

    public boolean add(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        for (ItemStack slot : items) {
            // Stacks any item without durability up to 64, while Minecraft uses each item's own
            // max stack size and also requires matching tags.
            if (!slot.m_41619_() && slot.m_41720_() == stack.m_41720_() && slot.m_41720_().getMaxDamage() == 0 && slot.getCount() < 64) {
                int moved = Math.min(64 - slot.getCount(), stack.getCount());
                slot.grow(moved);
                stack.shrink(moved);
                if (stack.m_41619_()) {
                    return true;
                }
            }
        }
        for (int i = 0; i < SIZE; i++) {
            if (items.get(i).m_41619_()) {
                items.set(i, stack.copy());
                stack.shrink(stack.getCount());
                return true;
            }
        }
        return false;
    }

    public boolean m_36063_(ItemStack stack) {
        for (ItemStack slot : items) {
            if (!slot.m_41619_() && slot.m_41720_() == stack.m_41720_()) {
                return true;
            }
        }
        return false;
    }
}
