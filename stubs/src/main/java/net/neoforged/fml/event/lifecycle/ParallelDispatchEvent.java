// Stand-in for net.neoforged.fml.event.lifecycle.ParallelDispatchEvent (FML, NeoForge 21.1): setup events whose enqueued work runs afterwards on the main thread.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class ParallelDispatchEvent extends Event implements IModBusEvent {
    private final List<Runnable> work = new ArrayList<>();
    private final List<CompletableFuture<Void>> futures = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable runnable) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        synchronized (work) {
            work.add(runnable);
            futures.add(future);
        }
        return future;
    }

    /** Host: runs the enqueued work in order, completing each future (exceptionally when the work throws). */
    public void runEnqueuedWork() {
        List<Runnable> todo;
        List<CompletableFuture<Void>> done;
        synchronized (work) {
            todo = new ArrayList<>(work);
            done = new ArrayList<>(futures);
            work.clear();
            futures.clear();
        }
        for (int i = 0; i < todo.size(); i++) {
            try {
                todo.get(i).run();
                done.get(i).complete(null);
            } catch (Throwable t) {
                done.get(i).completeExceptionally(t);
            }
        }
    }
}
