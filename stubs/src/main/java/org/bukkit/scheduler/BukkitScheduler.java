// Stand-in for Bukkit's BukkitScheduler: tasks run on the stand-in server's ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {

    private record Task(long due, Plugin plugin, Runnable body) { }

    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    public void runTask(Plugin plugin, Runnable task) {
        runTaskLater(plugin, task, 1);
    }

    public void runTaskLater(Plugin plugin, Runnable task, long delay) {
        if (!plugin.isEnabled()) throw new IllegalStateException(plugin.getName() + " tried to schedule a task while disabled");
        tasks.add(new Task(tick + Math.max(1, delay), plugin, task));
    }

    // One server tick: runs the tasks that are due, in the order they were scheduled.
    public void tick() {
        tick++;
        for (Task task : List.copyOf(tasks)) {
            if (task.due() > tick) continue;
            tasks.remove(task);
            if (task.plugin().isEnabled()) task.body().run();
        }
    }
}
