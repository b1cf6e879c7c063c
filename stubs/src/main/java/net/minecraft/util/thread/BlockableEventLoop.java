// Stand-in for net.minecraft.util.thread.BlockableEventLoop (Minecraft 1.21.1): work handed to the client's or the server's
// thread (received packets, console input), run at the start of its next tick.
package net.minecraft.util.thread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public abstract class BlockableEventLoop<R extends Runnable> implements Executor {
    private final List<Runnable> pending = new ArrayList<>();

    @Override
    public synchronized void execute(Runnable task) { pending.add(task); }

    /** Runs the work handed over since the last call. */
    protected void runAllTasks() {
        List<Runnable> now;
        synchronized (this) {
            now = new ArrayList<>(pending);
            pending.clear();
        }
        now.forEach(Runnable::run);
    }

    protected synchronized void dropAllTasks() { pending.clear(); }
}
