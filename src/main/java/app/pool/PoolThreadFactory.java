/*
 * Gives every thread it creates for the pool the same fixed name.
 */
package app.pool;

import java.util.concurrent.ThreadFactory;

/** Names the pool's threads. */
public final class PoolThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        return new Thread(runnable, "spectre-pool");
    }
}
