// Stand-in for Minecraft 1.20.1 (host): ground navigation; A* over walkable blocks, then walks the mob node by node.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private static final int MAX_VISITED = 2000;
    private static final int STUCK_TICKS = 40;

    private final Mob mob;
    private final Level level;
    private Path path;
    private double speedModifier;
    private Vec3 lastProgressPos = Vec3.f_82478_;
    private int ticksWithoutProgress;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public boolean m_26519_(double x, double y, double z, double speed) {
        return moveTo(m_7864_(BlockPos.containing(x, y, z), 1), speed);
    }

    public boolean moveTo(Path newPath, double speed) {
        this.path = newPath;
        this.speedModifier = speed;
        this.ticksWithoutProgress = 0;
        this.lastProgressPos = mob.m_20182_();
        return newPath != null;
    }

    public Path m_26570_() {
        return path;
    }

    public boolean m_26571_() {
        return path == null || path.isDone();
    }

    public void m_26573_() {
        path = null;
    }

    /**
     * Finds a path to target, or to within accuracy blocks (Manhattan) of it when target is no standing spot;
     * when none, a path to the closest node found, not reaching.
     */
    public Path m_7864_(BlockPos target, int accuracy) {
        BlockPos start = mob.m_20183_();
        Map<BlockPos, BlockPos> cameFrom = new HashMap<>();
        Map<BlockPos, Integer> cost = new HashMap<>();
        PriorityQueue<BlockPos> open = new PriorityQueue<>(Comparator.comparingInt(p -> cost.get(p) + manhattan(p, target)));
        cost.put(start, 0);
        open.add(start);
        BlockPos best = start;
        // The search stops at 2000 known positions, while Minecraft scales its node limit from the
        // mob's follow range attribute.
        while (!open.isEmpty() && cost.size() < MAX_VISITED) {
            BlockPos current = open.poll();
            if (manhattan(current, target) < manhattan(best, target)) {
                best = current;
            }
            if (manhattan(current, target) <= (isWalkable(target) ? 0 : accuracy)) {
                return new Path(trace(cameFrom, current), true);
            }
            // Only the four side neighbours, one block up or down, are tried; Minecraft's walk
            // evaluator also takes diagonal steps and drops of up to three blocks.
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                for (int dy = 1; dy >= -1; dy--) {
                    BlockPos next = current.m_121945_(dir).m_7918_(0, dy, 0);
                    if (!cost.containsKey(next) && isWalkable(next)
                            && (dy <= 0 || isFree(current.m_6630_(2)))
                            && (dy >= 0 || isFree(next.m_6630_(2)))) {
                        cost.put(next, cost.get(current) + 1);
                        cameFrom.put(next, current);
                        open.add(next);
                    }
                }
            }
        }
        return best.equals(start) ? null : new Path(trace(cameFrom, best), false);
    }

    private static int manhattan(BlockPos a, BlockPos b) {
        return Math.abs(a.m_123341_() - b.m_123341_()) + Math.abs(a.m_123342_() - b.m_123342_()) + Math.abs(a.m_123343_() - b.m_123343_());
    }

    private static List<BlockPos> trace(Map<BlockPos, BlockPos> cameFrom, BlockPos end) {
        List<BlockPos> nodes = new ArrayList<>();
        for (BlockPos p = end; p != null; p = cameFrom.get(p)) {
            nodes.add(p);
        }
        Collections.reverse(nodes);
        return nodes;
    }

    private boolean isFree(BlockPos pos) {
        return !level.m_8055_(pos).m_280296_();
    }

    private boolean isWalkable(BlockPos pos) {
        return isFree(pos) && isFree(pos.m_7494_()) && level.m_8055_(pos.m_7495_()).m_280296_();
    }

    /** Steers the mob toward the next node; hops up one block where the node is higher; gives up when stuck. */
    public void tick() {
        if (m_26571_()) {
            return;
        }
        BlockPos node = path.getNextNodePos();
        double dx = node.m_123341_() + 0.5 - mob.m_20185_();
        double dz = node.m_123343_() + 0.5 - mob.m_20189_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (horizontal < 0.35 && Math.abs(node.m_123342_() - mob.m_20186_()) < 1.0) {
            path.advance();
            if (path.isDone()) {
                mob.m_20256_(new Vec3(0.0, mob.m_20184_().f_82480_, 0.0));
            }
            return;
        }
        double speed = Math.min(horizontal, speedModifier * mob.getAttributeValue(Attributes.f_22279_));
        double vy = mob.m_20184_().f_82480_;
        if (node.m_123342_() > mob.m_20186_() + 0.5 && mob.onGround()) {
            vy = 0.42;
        }
        // Velocity and yaw are set directly, whereas Minecraft steers through move and jump
        // controls that turn the mob at most 90 degrees a tick.
        mob.m_20256_(new Vec3(dx / horizontal * speed, vy, dz / horizontal * speed));
        mob.m_146922_((float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F);
        if (mob.m_20238_(lastProgressPos) > 0.01) {
            lastProgressPos = mob.m_20182_();
            ticksWithoutProgress = 0;
        } else if (++ticksWithoutProgress > STUCK_TICKS) {
            m_26573_();
        }
    }
}
