/*
 * Provides an Executor backed by a fixed-size pool whose threads come from NamedThreadFactory.
 * Tasks beyond the thread count wait in the pool's unbounded queue, no shutdown method is exposed,
 * and a thread count below 1 throws IllegalArgumentException.
 */
package com.cyroza.engine.pool;

import com.cyroza.engine.util.NamedThreadFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadPool implements Executor {
    private final ExecutorService executor;

    public ThreadPool(int threads, String name) {
        this.executor = Executors.newFixedThreadPool(threads, new NamedThreadFactory(name));
    }

    @Override
    public void execute(Runnable command) {
        executor.execute(command);
    }
}
