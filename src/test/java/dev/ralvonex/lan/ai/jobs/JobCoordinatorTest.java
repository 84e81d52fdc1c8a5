/*
 * Checks how JobCoordinator refuses, times out and cancels jobs, using a transcription engine
 * whose command only sleeps, so that a job ends early only if its process is killed. After each
 * kill the test waits until the JVM has no live child process left. Every coordinator is closed
 * through try-with-resources, and the key ids given to activeJobs and cancelAll are the ones
 * carried by the callers' principals.
 */
package dev.ralvonex.lan.ai.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvonex.lan.ai.TestEngines;
import dev.ralvonex.lan.ai.config.LanAiNodeProperties;
import dev.ralvonex.lan.ai.inference.ProcessTranscriptionEngine;
import dev.ralvonex.lan.ai.security.ClientPrincipal;
import dev.ralvonex.lan.ai.tools.ToolErrorCode;
import dev.ralvonex.lan.ai.tools.ToolFailureException;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class JobCoordinatorTest {
    private static final ClientPrincipal CALLER = new ClientPrincipal("key-1", "acme", "desk-1", Set.of());
    private static final Duration MINUTE = Duration.ofMinutes(1);
    /** An engine whose command runs for 30 seconds, so only a kill ends it early. */
    private static final ProcessTranscriptionEngine SLEEPER = new ProcessTranscriptionEngine(
            new LanAiNodeProperties.Transcription(List.of("/bin/sleep", "30"), TestEngines.sha256("/bin/sleep"),
                    new LanAiNodeProperties.Model("/bin/sleep", TestEngines.sha256("/bin/sleep"))));

    /**
     * Fails unless the call throws ToolFailureException, and returns that exception's code.
     */
    private static ToolErrorCode codeOf(Runnable call) {
        return assertThrows(ToolFailureException.class, call::run).code();
    }

    /**
     * Killing and reaping a process happen asynchronously, so this polls every 50 ms for up to 5
     * seconds before asserting. Only direct children of the JVM are counted.
     */
    private static void assertNoProcessLeft() throws InterruptedException {
        long until = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (ProcessHandle.current().children().anyMatch(ProcessHandle::isAlive) && System.nanoTime() < until) {
            Thread.sleep(50);
        }
        assertEquals(0, ProcessHandle.current().children().filter(ProcessHandle::isAlive).count());
    }

    @Test
    void aKeyPastItsRequestsPerMinuteOrAFullPoolIsBusy() throws Exception {
        // With the third argument at 2, the first two jobs finish at once, yet a third call from
        // the same key is still refused BUSY, so the refusal counts calls rather than running
        // jobs.
        try (JobCoordinator jobs = new JobCoordinator(1, 1, 2)) {
            jobs.execute(CALLER, MINUTE, () -> 1);
            jobs.execute(CALLER, MINUTE, () -> 2);
            assertEquals(ToolErrorCode.BUSY, codeOf(() -> jobs.execute(CALLER, MINUTE, () -> 3)));
        }
        try (JobCoordinator jobs = new JobCoordinator(1, 1, 30)) {
            CountDownLatch release = new CountDownLatch(1);
            List<ClientPrincipal> callers = List.of(CALLER, new ClientPrincipal("key-2", "acme", "desk-2", Set.of()));
            // Two keys each hold a job that blocks on the latch. The loop waits until both jobs
            // are counted as active before a third key tries.
            List<CompletableFuture<Boolean>> held = callers.stream().map(caller -> CompletableFuture.supplyAsync(
                    () -> jobs.execute(caller, MINUTE, () -> release.await(1, TimeUnit.MINUTES)))).toList();
            while (jobs.activeJobs("key-1") + jobs.activeJobs("key-2") < 2) Thread.sleep(10);
            ClientPrincipal third = new ClientPrincipal("key-3", "acme", "desk-3", Set.of());
            assertEquals(ToolErrorCode.BUSY, codeOf(() -> jobs.execute(third, MINUTE, () -> 3)));
            release.countDown();
            // Each held job returns true because the latch was released before await's one-minute
            // limit.
            for (CompletableFuture<Boolean> job : held) assertTrue(job.get());
        }
    }

    @Test
    void pastTheDeadlineTheJobTimesOutAndItsProcessIsKilled() throws Exception {
        // The coordinator's 500 ms deadline is far shorter than the engine's minute, so the
        // TIMEOUT comes from the coordinator and the sleeping process must be gone afterwards.
        try (JobCoordinator jobs = new JobCoordinator(1, 1, 30)) {
            assertEquals(ToolErrorCode.TIMEOUT, codeOf(() -> jobs.execute(CALLER, Duration.ofMillis(500),
                    () -> SLEEPER.transcribe(Path.of("/tmp/none.wav"), null, MINUTE))));
            assertNoProcessLeft();
            // The engine's own deadline ends the process too.
            assertEquals(ToolErrorCode.TIMEOUT,
                    codeOf(() -> SLEEPER.transcribe(Path.of("/tmp/none.wav"), null, Duration.ofMillis(300))));
            assertNoProcessLeft();
        }
    }

    @Test
    void cancelAllEndsTheKeysRunningJobWithCancelled() throws Exception {
        // The job runs on another thread. Waiting until a child process exists makes sure
        // cancelAll hits a job that is already running, and the 1 it returns is that one job.
        try (JobCoordinator jobs = new JobCoordinator(1, 1, 30)) {
            CompletableFuture<ToolErrorCode> running = CompletableFuture.supplyAsync(() -> codeOf(
                    () -> jobs.execute(CALLER, MINUTE, () -> SLEEPER.transcribe(Path.of("/tmp/none.wav"), null, MINUTE))));
            while (ProcessHandle.current().children().findAny().isEmpty()) Thread.sleep(10);
            assertEquals(1, jobs.cancelAll("key-1"));
            assertEquals(ToolErrorCode.CANCELLED, running.get(10, TimeUnit.SECONDS));
            assertNoProcessLeft();
        }
    }
}
