// Stand-in for Minecraft 1.20.1 (host): cause of a move.
package net.minecraft.world.entity;

public enum MoverType {
    SELF
}
