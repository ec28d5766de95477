// Stand-in for Minecraft 1.20.1 (host): equipment slots.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    /**
     * Minecraft defines six.
     */
    MAINHAND
}
