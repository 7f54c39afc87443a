/*
 * Returns the project-relative paths to analyze: in GIT mode it asks GitFileLister, bounded by the
 * timeout, for the file list and keeps those the matcher does not exclude; any other mode
 * delegates to AllFilesWalker with the same matcher.
 */
package io.github.brarebex.languagecheck.scan;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.gradle.api.GradleException;

/**
 * Applies {@link ScanMode} to decide which files to analyze.
 */
public final class FileScanner {

    private FileScanner() {
    }

    public static List<String> list(File projectDir, ScanMode mode, ExclusionMatcher matcher, long gitTimeoutSeconds) {
        if (mode == ScanMode.GIT) {
            try {
                List<String> files = new GitFileLister(projectDir, gitTimeoutSeconds).listRelativeFiles();
                List<String> included = new ArrayList<>();
                for (String rel : files) {
                    if (!matcher.isExcludedFile(rel)) {
                        included.add(rel);
                    }
                }
                return included;
            } catch (IllegalStateException e) {
                throw new GradleException(e.getMessage(), e);
            }
        }
        return new AllFilesWalker().listFiles(projectDir, matcher);
    }
}
