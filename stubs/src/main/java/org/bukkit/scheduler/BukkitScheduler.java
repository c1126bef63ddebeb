// Stand-in for the Paper 1.21 server and its API, written from what ArtifactPlugin calls.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Tasks by tick: each tick runs what is due, in the order it was scheduled. A delay below 1 means the next tick. */
public class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    private final class Task implements BukkitTask {
        private final int id = nextId++;
        private final Plugin owner;
        private final Consumer<BukkitTask> body;
        private final long period;
        private long due;
        private boolean cancelled;

        private Task(Plugin owner, Consumer<BukkitTask> body, long delay, long period) {
            this.owner = owner;
            this.body = body;
            this.period = period;
            this.due = currentTick + Math.max(1L, delay);
        }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(this);
        }
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 0L);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, ignored -> task.run(), delay, -1L);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, ignored -> task.run(), delay, period);
    }

    public void runTaskTimer(Plugin plugin, Consumer<BukkitTask> task, long delay, long period) {
        schedule(plugin, task, delay, period);
    }

    public void cancelTasks(Plugin plugin) {
        new ArrayList<>(tasks).stream().filter(task -> task.owner == plugin).forEach(Task::cancel);
    }

    private BukkitTask schedule(Plugin plugin, Consumer<BukkitTask> body, long delay, long period) {
        Task task = new Task(plugin, body, delay, period);
        tasks.add(task);
        return task;
    }

    public void tick() {
        currentTick++;
        List<Task> due = tasks.stream().filter(task -> task.due <= currentTick)
                .sorted(Comparator.comparingLong((Task task) -> task.due).thenComparingInt(task -> task.id)).toList();
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            // A period of 0 runs once here, unlike Bukkit, which repeats such a task every tick.
            if (task.period > 0) {
                task.due = currentTick + task.period;
            } else {
                tasks.remove(task);
            }
            // An exception from the body escapes tick() and the tick's later tasks wait, unlike
            // Bukkit, which logs it and goes on.
            task.body.accept(task);
        }
    }
}
