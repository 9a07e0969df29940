/*
 * Stand-in for the platform's distributed lock: a process-wide lock per name, not reentrant.
 */
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class DLock implements AutoCloseable {

    private static final Map<String, Semaphore> LOCKS = new ConcurrentHashMap<>();

    private final Semaphore lock;

    private boolean held;

    private DLock(Semaphore lock) {
        this.lock = lock;
    }

    /**
     * Locks only within this process, unlike the platform's DLock, which holds across servers.
     */
    public static DLock create(String name) {
        return new DLock(LOCKS.computeIfAbsent(name, n -> new Semaphore(1)));
    }

    public boolean tryLock(long waitMillis) {
        try {
            held = lock.tryAcquire(waitMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return held;
    }

    @Override
    public void close() {
        if (held) {
            held = false;
            lock.release();
        }
    }
}
