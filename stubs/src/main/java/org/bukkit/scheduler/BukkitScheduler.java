// Stand-in for the Paper server API: tasks wait here until the main thread runs them.
package org.bukkit.scheduler;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public void runTask(JavaPlugin plugin, Runnable task) {
        tasks.add(task);
    }

    /** Runs on the main thread; tells whether there was anything to run. */
    public boolean runPending() {
        boolean ran = false;
        for (Runnable task; (task = tasks.poll()) != null; ran = true) {
            task.run();
        }
        return ran;
    }
}
