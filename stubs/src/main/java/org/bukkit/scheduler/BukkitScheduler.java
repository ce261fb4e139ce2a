package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for Bukkit's BukkitScheduler: runs tasks on the server's ticks. */
public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    /** A delay of 0 runs the task on the next tick, as on a server. */
    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable runnable, long delay, long period) {
        // A negative period repeats each tick here, while Bukkit runs it once.
        BukkitTask task = new BukkitTask(runnable, currentTick + Math.max(1, delay), Math.max(1, period));
        tasks.add(task);
        return task;
    }

    /** Runs the task once, on the next tick. */
    public BukkitTask runTask(JavaPlugin plugin, Runnable runnable) {
        BukkitTask task = new BukkitTask(runnable, currentTick + 1, 0);
        tasks.add(task);
        return task;
    }

    public void tick() {
        currentTick++;
        for (BukkitTask task : List.copyOf(tasks)) {
            if (!task.cancelled && task.nextTick <= currentTick) {
                task.nextTick += task.period;
                task.cancelled = task.period == 0;
                task.runnable.run();
            }
        }
        tasks.removeIf(task -> task.cancelled);
    }
}
