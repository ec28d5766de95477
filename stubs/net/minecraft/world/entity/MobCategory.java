// Stand-in for Minecraft 1.20.1 (host): spawn categories.
package net.minecraft.world.entity;

/**
 * Vanilla has more categories.
 */
public enum MobCategory {
    CREATURE
}
