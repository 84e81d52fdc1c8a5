/*
 * Decides once at startup whether the node may take work: scratch cleanup must succeed, and the
 * outcome is cached in volatile fields that request threads read. Engine availability is queried
 * on each status call and reported alongside, but it never affects the ready flag.
 */
package dev.ralvonex.lan.ai.health;

import dev.ralvonex.lan.ai.inference.OcrEngine;
import dev.ralvonex.lan.ai.inference.TranscriptionEngine;
import dev.ralvonex.lan.ai.jobs.ScratchWorkspace;

import jakarta.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public final class NodeReadiness {
    private static final Logger LOG = LoggerFactory.getLogger(NodeReadiness.class);

    private final ScratchWorkspace scratch;
    private final TranscriptionEngine transcription;
    private final OcrEngine ocr;
    /**
     * Volatile because prepare writes it on the startup thread and request threads read it later.
     */
    private volatile boolean ready;
    private volatile int staleEntriesRemoved;

    public NodeReadiness(
            ScratchWorkspace scratch,
            TranscriptionEngine transcription,
            OcrEngine ocr) {
        this.scratch = scratch;
        this.transcription = transcription;
        this.ocr = ocr;
    }

    /**
     * Runs once after injection. Nothing here reruns it, so a failed cleanup leaves ready false
     * for the node's lifetime.
     */
    @PostConstruct
    void prepare() {
        ScratchWorkspace.CleanupResult result = scratch.prepare();
        staleEntriesRemoved = result.removedEntries();
        ready = result.success();
        if (ready) {
            LOG.info(
                    "LAN AI node scratch cleaned ({} stale entries); transcription={} ocr={}",
                    staleEntriesRemoved,
                    transcription.available(),
                    ocr.available());
        } else {
            LOG.error("LAN AI node scratch cleanup failed; readiness refused");
        }
    }

    public Status status() {
        return new Status(ready, transcription.available(), ocr.available());
    }

    public record Status(
            boolean ready,
            boolean transcriptionAvailable,
            boolean ocrAvailable) {
    }
}
