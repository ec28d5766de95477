// Stand-in for Minecraft 1.20.1 (host): block entity base.
package net.minecraft.world.level.block.entity;

public abstract class BlockEntity {
    /** Marks the block entity for saving; the stand-in saves no chunks. */
    public void m_6596_() {
    }
}
