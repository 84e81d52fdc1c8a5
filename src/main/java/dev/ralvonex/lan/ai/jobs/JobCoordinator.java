/*
 * Runs client work on a bounded worker pool, with per-client rate limiting, a per-call deadline
 * and cancellation by client. execute checks the rate limiter, submits the work, records the
 * future under the client's key id, and waits up to the deadline; it always unregisters in
 * finally. cancelAll interrupts whatever is recorded for a key, which wakes the waiting caller
 * with CANCELLED. Every failure surfaces as a ToolFailureException code.
 */
package dev.ralvonex.lan.ai.jobs;

import dev.ralvonex.lan.ai.security.ClientPrincipal;
import dev.ralvonex.lan.ai.tools.ToolErrorCode;
import dev.ralvonex.lan.ai.tools.ToolFailureException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public final class JobCoordinator implements AutoCloseable {
    private final ThreadPoolExecutor executor;
    private final SlidingWindowRateLimiter rateLimiter;
    /**
     * Maps each key id to that client's in-flight futures. A set is removed once it empties, so
     * only clients with running or queued work appear.
     */
    private final Map<String, Set<Future<?>>> activeByClient = new ConcurrentHashMap<>();

    public JobCoordinator(int maxConcurrentJobs, int queueDepth, int requestsPerMinute) {
        AtomicInteger counter = new AtomicInteger();
        // Core and maximum size are equal, which gives a fixed pool. With the bounded queue and
        // AbortPolicy, a submission beyond workers plus queue is rejected: 2 workers and depth 4
        // reject the seventh concurrent job. Daemon threads do not keep the JVM alive.
        this.executor = new ThreadPoolExecutor(
                maxConcurrentJobs,
                maxConcurrentJobs,
                30,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(queueDepth),
                runnable -> {
                    Thread thread = new Thread(
                            runnable,
                            "lan-ai-worker-" + counter.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                },
                new ThreadPoolExecutor.AbortPolicy());
        this.rateLimiter = new SlidingWindowRateLimiter(requestsPerMinute);
    }

    public <T> T execute(ClientPrincipal principal, Duration deadline, Callable<T> work) {
        if (!rateLimiter.tryAcquire(principal.keyId())) {
            throw new ToolFailureException(ToolErrorCode.BUSY);
        }
        Future<T> future;
        try {
            future = executor.submit(work);
        } catch (RejectedExecutionException e) {
            throw new ToolFailureException(ToolErrorCode.BUSY);
        }
        register(principal.keyId(), future);
        try {
            // The wait starts after submission, so time spent in the queue counts against the
            // deadline.
            return future.get(deadline.toMillis(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // Interruption stops a running task only if the task responds to it; the caller gets
            // TIMEOUT either way.
            future.cancel(true);
            throw new ToolFailureException(ToolErrorCode.TIMEOUT);
        } catch (CancellationException e) {
            throw new ToolFailureException(ToolErrorCode.CANCELLED);
        } catch (InterruptedException e) {
            future.cancel(true);
            Thread.currentThread().interrupt();
            throw new ToolFailureException(ToolErrorCode.CANCELLED);
        } catch (ExecutionException e) {
            // Work that threw ToolFailureException keeps its code; any other cause collapses to
            // PROCESSING_FAILED.
            Throwable cause = e.getCause();
            if (cause instanceof ToolFailureException tool) throw tool;
            if (cause instanceof InterruptedException) {
                Thread.currentThread().interrupt();
                throw new ToolFailureException(ToolErrorCode.CANCELLED);
            }
            throw new ToolFailureException(ToolErrorCode.PROCESSING_FAILED);
        } finally {
            unregister(principal.keyId(), future);
        }
    }

    /**
     * Also forgets the key's rate-limit history. The copy keeps iteration stable while finishing
     * jobs remove themselves, and the count returned is of the futures found, whether or not each
     * cancel took effect.
     */
    public int cancelAll(String keyId) {
        rateLimiter.forget(keyId);
        Set<Future<?>> active = activeByClient.get(keyId);
        if (active == null) return 0;
        List<Future<?>> snapshot = new ArrayList<>(active);
        snapshot.forEach(future -> future.cancel(true));
        return snapshot.size();
    }

    public int activeJobs(String keyId) {
        Set<Future<?>> active = activeByClient.get(keyId);
        return active == null ? 0 : active.size();
    }

    private void register(String keyId, Future<?> future) {
        activeByClient.compute(keyId, (ignored, active) -> {
            Set<Future<?>> futures = active == null ? ConcurrentHashMap.newKeySet() : active;
            futures.add(future);
            return futures;
        });
    }

    private void unregister(String keyId, Future<?> future) {
        activeByClient.computeIfPresent(keyId, (ignored, active) -> {
            active.remove(future);
            return active.isEmpty() ? null : active;
        });
    }

    @Override
    public void close() {
        executor.shutdownNow();
    }
}
