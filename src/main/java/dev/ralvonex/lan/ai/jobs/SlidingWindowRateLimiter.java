/*
 * Per-key sliding window: a key may take at most perMinute acquisitions in any 60 seconds. Each key
 * keeps the times of its acquisitions inside the window; older ones are dropped on the next try.
 */
package dev.ralvonex.lan.ai.jobs;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

final class SlidingWindowRateLimiter {
    private static final long WINDOW_NANOS = TimeUnit.MINUTES.toNanos(1);

    private final int perMinute;
    private final Map<String, Deque<Long>> acquisitions = new ConcurrentHashMap<>();

    SlidingWindowRateLimiter(int perMinute) {
        this.perMinute = perMinute;
    }

    boolean tryAcquire(String keyId) {
        long now = System.nanoTime();
        Deque<Long> times = acquisitions.computeIfAbsent(keyId, ignored -> new ArrayDeque<>());
        synchronized (times) {
            while (!times.isEmpty() && now - times.peekFirst() >= WINDOW_NANOS) {
                times.pollFirst();
            }
            if (times.size() >= perMinute) return false;
            times.addLast(now);
            return true;
        }
    }

    void forget(String keyId) {
        acquisitions.remove(keyId);
    }
}
