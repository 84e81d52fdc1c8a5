/*
 * Owns a private scratch directory that holds one directory per job. prepare runs at startup to
 * create the root, write a marker file and clear leftovers. newJobDirectory and cleanup then
 * create and remove per-job directories, and cleanup ignores any path outside the root.
 * Directories are restricted to the owner where POSIX permissions exist.
 */
package dev.ralvonex.lan.ai.jobs;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

public final class ScratchWorkspace {
    private static final String MARKER = ".ralvonex-lan-ai-scratch";

    private final Path root;

    public ScratchWorkspace(Path root) {
        // Normalized once so the startsWith check in cleanup compares normalized paths on both
        // sides.
        this.root = root.toAbsolutePath().normalize();
    }

    public record CleanupResult(boolean success, int removedEntries) {
    }

    public synchronized CleanupResult prepare() {
        int removed = 0;
        try {
            Files.createDirectories(root);
            Path marker = root.resolve(MARKER);
            // Checked before the marker is written, so a root first seen on this start counts as
            // not yet owned.
            boolean markerExisted = Files.exists(marker);
            if (!markerExisted) {
                Files.writeString(marker, "Ralvonex LAN AI node private scratch. Contents are transient.\n");
            }
            try (Stream<Path> children = Files.list(root)) {
                for (Path child : children.toList()) {
                    if (child.getFileName().toString().equals(MARKER)) continue;
                    // In a root not yet owned, only "job-" entries are removed and other files
                    // survive. Once the marker exists, every entry except the marker is deleted.
                    boolean belongsToNode = markerExisted
                            || child.getFileName().toString().startsWith("job-");
                    if (!belongsToNode) continue;
                    deleteRecursively(child);
                    removed++;
                }
            }
            restrictDirectory(root);
            return new CleanupResult(true, removed);
        } catch (IOException | RuntimeException e) {
            // On failure, the count still reflects the entries deleted before the error.
            return new CleanupResult(false, removed);
        }
    }

    public Path newJobDirectory() throws IOException {
        Files.createDirectories(root);
        // createDirectory fails if the name already exists. The "job-" prefix lets prepare
        // recognize the directory even in a root without a marker.
        Path directory = Files.createDirectory(root.resolve("job-" + UUID.randomUUID()));
        restrictDirectory(directory);
        return directory;
    }

    public void cleanup(Path jobDirectory) {
        if (jobDirectory == null) return;
        Path normalized = jobDirectory.toAbsolutePath().normalize();
        // For example, with root /srv/scratch the path /srv/scratch/job-a/../.. normalizes to /srv
        // and is ignored, as is the root itself.
        if (!normalized.startsWith(root) || normalized.equals(root)) return;
        try {
            deleteRecursively(normalized);
        } catch (IOException ignored) {
            // Best effort; prepare() removes leftover job directories on startup.
        }
    }

    public Path root() {
        return root;
    }

    /**
     * Deletes in post-order: files in visitFile, and each directory after its contents. Links are
     * not followed, so a symbolic link is removed rather than its target, and deleteIfExists
     * tolerates entries that vanish mid-walk.
     */
    private static void deleteRecursively(Path path) throws IOException {
        Files.walkFileTree(path, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.deleteIfExists(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path directory, IOException error)
                    throws IOException {
                if (error != null) throw error;
                Files.deleteIfExists(directory);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Sets owner-only read, write and execute, that is, mode 700.
     */
    private static void restrictDirectory(Path path) {
        try {
            Files.setPosixFilePermissions(
                    path,
                    Set.of(
                            PosixFilePermission.OWNER_READ,
                            PosixFilePermission.OWNER_WRITE,
                            PosixFilePermission.OWNER_EXECUTE));
        } catch (UnsupportedOperationException | IOException ignored) {
            // Permissions are left unchanged where POSIX permissions are unavailable.
        }
    }
}
