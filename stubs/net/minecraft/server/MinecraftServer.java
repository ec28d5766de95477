// Stand-in for Minecraft 1.20.1 (host): the server: overworld, player list, task queue and tick loop.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

public class MinecraftServer implements Executor {
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList();
    private final List<TickTask> pendingTasks = new ArrayList<>();
    private volatile Thread serverThread = Thread.currentThread();
    private int tickCount;

    public MinecraftServer(Path worldDir) {
        this.overworld = new ServerLevel(this, Level.f_46428_, worldDir.resolve("data").toFile());
        ServerLifecycleHooks.handleServerAboutToStart(this);
    }

    public ServerLevel m_129783_() {
        return overworld;
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public int m_129921_() {
        return tickCount;
    }

    public int m_7416_() {
        return playerList.getPlayerCount();
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Off the server thread the work is queued for the next tick; on it, it runs at once. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            m_6937_(new TickTask(tickCount, task));
        }
    }

    public void m_6937_(TickTask task) {
        synchronized (pendingTasks) {
            pendingTasks.add(task);
        }
    }

    /** Tasks due by tick count run while time is left; a task more than 3 ticks late runs regardless. */
    private void runDueTasks(BooleanSupplier hasTimeLeft) {
        while (true) {
            TickTask next = null;
            synchronized (pendingTasks) {
                for (Iterator<TickTask> it = pendingTasks.iterator(); it.hasNext(); ) {
                    TickTask task = it.next();
                    if (task.getTick() <= tickCount && (task.getTick() + 3 < tickCount || hasTimeLeft.getAsBoolean())) {
                        it.remove();
                        next = task;
                        break;
                    }
                }
            }
            if (next == null) {
                return;
            }
            next.run();
        }
    }

    public void tickServer(BooleanSupplier hasTimeLeft) {
        serverThread = Thread.currentThread();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        ++tickCount;
        // Queued tasks run here inside the tick, just after the count goes up; Minecraft runs them
        // between ticks while it waits for the next one.
        runDueTasks(hasTimeLeft);
        overworld.tick(hasTimeLeft);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    public void stopServer() {
        // Only the overworld's saved data is written; Minecraft's stop also saves players, chunks
        // and every level.
        overworld.m_8895_().save();
        ServerLifecycleHooks.handleServerStopped(this);
    }
}
