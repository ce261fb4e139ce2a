package org.bukkit.scheduler;

/** Stand-in for Bukkit's BukkitTask: a repeating task until it is cancelled, or one that runs once. */
public class BukkitTask {
    final Runnable runnable;
    final long period;
    long nextTick;
    boolean cancelled;

    BukkitTask(Runnable runnable, long nextTick, long period) {
        this.runnable = runnable;
        this.nextTick = nextTick;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }
}
