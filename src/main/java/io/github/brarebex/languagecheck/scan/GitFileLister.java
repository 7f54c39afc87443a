/*
 * Runs `git ls-files` in the project directory to list tracked and untracked files that .gitignore
 * does not exclude, as paths relative to that directory. Git's output goes to a temporary file
 * instead of a pipe; it is read back as UTF-8 after the process exits, and the file is always
 * deleted afterwards. listRelativeFiles first checks isGitRepository, and a configurable timeout
 * limits how long it waits for git.
 */
package io.github.brarebex.languagecheck.scan;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.gradle.api.GradleException;

/**
 * Lists project files via {@code git ls-files} (tracked and untracked, respecting .gitignore).
 */
public final class GitFileLister {

    /**
     * Used by the one-argument constructor; the two-argument form does not check its timeout
     * value.
     */
    public static final long DEFAULT_TIMEOUT_SECONDS = 60L;

    private final File projectDir;
    private final long timeoutSeconds;

    public GitFileLister(File projectDir) {
        this(projectDir, DEFAULT_TIMEOUT_SECONDS);
    }

    public GitFileLister(File projectDir, long timeoutSeconds) {
        if (projectDir == null) {
            throw new IllegalArgumentException("projectDir must not be null");
        }
        this.projectDir = projectDir;
        this.timeoutSeconds = timeoutSeconds;
    }

    public boolean isGitRepository() {
        // Only tests that a .git entry exists, whether it is a file or a directory; it does not
        // check that git is installed.
        return new File(projectDir, ".git").exists();
    }

    /**
     * @throws IllegalStateException when the directory is not a git repository
     * @throws GradleException on timeout, interrupt, or command failure
     */
    public List<String> listRelativeFiles() {
        if (!isGitRepository()) {
            throw new IllegalStateException(
                    "Project is not a git repository. Configure scanMode = ALL, run 'git init', or check that the .git directory exists.");
        }
        File canonicalDir;
        try {
            // The canonical path resolves symlinks and relative parts; if that fails, the path as
            // given is used.
            canonicalDir = projectDir.getCanonicalFile();
        } catch (IOException e) {
            canonicalDir = projectDir;
        }
        Path outPath = null;
        try {
            // Redirecting to a file means git cannot block on a full pipe buffer while this thread
            // waits without reading.
            outPath = Files.createTempFile("language-check-git-", ".txt");
            ProcessBuilder pb = new ProcessBuilder(
                    "git",
                    "-c", "core.quotePath=false",
                    "ls-files",
                    "--cached",
                    "--others",
                    "--exclude-standard");
            pb.directory(canonicalDir);
            pb.redirectOutput(outPath.toFile());
            pb.redirectErrorStream(true);

            Process process = pb.start();
            if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                // A short extra wait lets the killed process release the output file before
                // finally deletes it.
                process.waitFor(5, TimeUnit.SECONDS);
                throw new GradleException(
                        "git ls-files timed out after " + timeoutSeconds + " s");
            }

            if (process.exitValue() != 0) {
                String output = "";
                try {
                    byte[] bytes = Files.readAllBytes(outPath);
                    output = new String(bytes, StandardCharsets.UTF_8);
                } catch (IOException ignored) {
                }
                throw new GradleException(
                        "git ls-files failed with exit code " + process.exitValue()
                                + (output.trim().isEmpty() ? "" : ": " + output.trim()));
            }

            List<String> files = new ArrayList<>();
            for (String line : Files.readAllLines(outPath, StandardCharsets.UTF_8)) {
                // Separators become forward slashes, so a path like a\b.txt is returned as
                // a/b.txt; blank lines are skipped.
                String rel = line.replace('\\', '/');
                if (!rel.isEmpty()) {
                    files.add(rel);
                }
            }
            return files;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
            throw new GradleException("git ls-files was interrupted", e);
        } catch (IOException e) {
            throw new GradleException("Failed to run git ls-files: " + e.getMessage(), e);
        } finally {
            // outPath is null only if creating the temporary file failed.
            if (outPath != null) {
                try {
                    Files.deleteIfExists(outPath);
                } catch (IOException ignored) {
                }
            }
        }
    }
}
