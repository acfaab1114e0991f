// Stand-in for Paper 1.21's org.bukkit.scheduler.BukkitScheduler (an interface, as bStats calls it),
// with the stand-in server's tick-driven implementation.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/**
 * Ticker queues each task at least one tick ahead and runs due ones on each tick() call outside
 * its lock, skipping tasks of disabled plug-ins; a zero period runs once.
 */
public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    /** Runs due tasks once per server tick; a delay below one tick still waits for the next tick. */
    class Ticker implements BukkitScheduler {
        private final List<BukkitTask> tasks = new ArrayList<>();
        private long currentTick;

        @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskTimer(plugin, task, 1, 0); }
        @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return runTaskTimer(plugin, task, delay, 0); }

        @Override
        public synchronized BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
            BukkitTask scheduled = new BukkitTask(plugin, task, currentTick + Math.max(1, delay), period);
            tasks.add(scheduled);
            return scheduled;
        }

        public void tick() {
            List<BukkitTask> due = new ArrayList<>();
            synchronized (this) {
                currentTick++;
                tasks.removeIf(BukkitTask::isCancelled);
                for (BukkitTask t : tasks) if (t.nextTick <= currentTick) due.add(t);
            }
            for (BukkitTask t : due) {
                if (t.isCancelled() || !t.owner.isEnabled()) continue;
                try {
                    t.task.run();
                } catch (RuntimeException e) {
                    t.owner.getLogger().log(Level.SEVERE, "Task threw an exception: " + e, e);
                }
                if (t.period > 0) t.nextTick = currentTick + t.period;
                else t.cancel();
            }
        }
    }
}
