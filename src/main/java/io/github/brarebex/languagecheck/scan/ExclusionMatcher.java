/*
 * Holds exclusion rules normalized once at construction and answers, for a project-relative path,
 * whether it should be skipped. A file is excluded when its normalized path equals an excluded
 * file entry, when any of its path segments equals an excluded directory entry, or when its
 * lowercase extension is in the excluded set; a directory is checked by segments only. Backslashes
 * become forward slashes on both sides, so Windows-style input matches the same rules.
 */
package io.github.brarebex.languagecheck.scan;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Decides which files and directories are excluded from scanning, by path, directory name or extension.
 */
public final class ExclusionMatcher {

    private final Set<String> excludedFiles;
    private final Set<String> excludedDirs;
    private final Set<String> excludedExtensions;

    public ExclusionMatcher(Set<String> files, Set<String> dirs, Set<String> extensions) {
        this.excludedFiles = normalizePaths(files);
        this.excludedDirs = normalizePaths(dirs);
        this.excludedExtensions = normalizeExtensions(extensions);
    }

    public static ExclusionMatcher none() {
        return new ExclusionMatcher(
                Collections.<String>emptySet(),
                Collections.<String>emptySet(),
                Collections.<String>emptySet());
    }

    public boolean isExcludedFile(String relPath) {
        String rel = relPath.replace('\\', '/');
        if (excludedFiles.contains(rel)) {
            return true;
        }
        // The emptiness check skips splitting the path when no directories are excluded; for
        // example "build/out/a.txt" is excluded by the directory entry "build".
        if (!excludedDirs.isEmpty() && matchesAnyExcludedDir(rel)) {
            return true;
        }
        return excludedExtensions.contains(extensionOf(rel));
    }

    public boolean isExcludedDir(String relPath) {
        if (excludedDirs.isEmpty()) {
            return false;
        }
        return matchesAnyExcludedDir(relPath.replace('\\', '/'));
    }

    public static String extensionOf(String relPath) {
        String name = relPath == null ? "" : relPath.replace('\\', '/');
        int slash = name.lastIndexOf('/');
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        int dot = name.lastIndexOf('.');
        // A dot at index 0 marks a hidden name such as ".gitignore", which counts as having no
        // extension, while "Foo.TXT" yields "txt".
        if (dot <= 0) {
            return "";
        }
        return name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static Set<String> normalizePaths(Set<String> raw) {
        Set<String> out = new LinkedHashSet<>();
        if (raw != null) {
            for (String entry : raw) {
                if (entry == null) {
                    continue;
                }
                String norm = normalizePath(entry);
                // Entries that trim to nothing, or that reduce to nothing such as "./", are
                // dropped so they never take part in matching.
                if (!norm.isEmpty()) {
                    out.add(norm);
                }
            }
        }
        return Collections.unmodifiableSet(out);
    }

    private static Set<String> normalizeExtensions(Set<String> raw) {
        return Collections.unmodifiableSet(ExtensionNormalizer.normalizeSet(raw));
    }

    private static String normalizePath(String raw) {
        String p = raw.trim().replace('\\', '/');
        // For example " ./src/ " becomes "src", while a lone "/" is kept because the
        // trailing-slash loop stops at length 1.
        while (p.startsWith("./")) {
            p = p.substring(2);
        }
        while (p.endsWith("/") && p.length() > 1) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    private boolean matchesAnyExcludedDir(String rel) {
        for (String segment : rel.split("/")) {
            if (excludedDirs.contains(segment)) {
                return true;
            }
        }
        return false;
    }
}
