/*
 * Collects the project-relative paths of regular files under a directory by walking it with
 * Files.walkFileTree, asking the ExclusionMatcher to prune directories before entering them and to
 * drop single files. Paths reach the matcher and the result with forward slashes on every
 * platform, and any I/O failure becomes a GradleException.
 */
package io.github.brarebex.languagecheck.scan;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import org.gradle.api.GradleException;

/**
 * Lists every regular file under the project directory ({@link ScanMode#ALL}), without descending
 * into excluded directories.
 */
public final class AllFilesWalker {

    /**
     * @return project-relative paths with {@code /} separators, less the excluded files
     * @throws GradleException when the tree cannot be read
     */
    public List<String> listFiles(File projectDir, ExclusionMatcher matcher) {
        final Path root = projectDir.toPath();
        final List<String> files = new ArrayList<String>();
        try {
            Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    // The root is never tested, since relativizing it to itself gives an empty
                    // path; an excluded directory is skipped with its whole subtree.
                    if (!dir.equals(root) && matcher.isExcludedDir(relative(root, dir))) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    String rel = relative(root, file);
                    // Links are not followed by default, so links and other non-regular entries
                    // are left out.
                    if (attrs.isRegularFile() && !matcher.isExcludedFile(rel)) {
                        files.add(rel);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            throw new GradleException("Failed to list files under " + projectDir + ": " + e.getMessage(), e);
        }
        return files;
    }

    private static String relative(Path root, Path path) {
        // Root /p and file /p/docs\a.md on Windows give docs/a.md.
        return root.relativize(path).toString().replace('\\', '/');
    }
}
