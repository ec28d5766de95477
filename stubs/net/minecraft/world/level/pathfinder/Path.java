// Stand-in for Minecraft 1.20.1 (host): a found path as block nodes.
package net.minecraft.world.level.pathfinder;

import java.util.List;

import net.minecraft.core.BlockPos;

public class Path {
    private final List<BlockPos> nodes;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<BlockPos> nodes, boolean reached) {
        this.nodes = List.copyOf(nodes);
        this.reached = reached;
    }

    public boolean m_77403_() {
        return reached;
    }

    public boolean isDone() {
        return nextNodeIndex >= nodes.size();
    }

    public BlockPos getNextNodePos() {
        return nodes.get(nextNodeIndex);
    }

    public void advance() {
        ++nextNodeIndex;
    }
}
