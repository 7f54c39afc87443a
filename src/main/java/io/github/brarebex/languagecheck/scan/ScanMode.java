package io.github.brarebex.languagecheck.scan;

/**
 * How the plugin discovers project files.
 */
public enum ScanMode {
    /** Only files reported by git (tracked and untracked, respecting .gitignore). */
    GIT,

    /** Walk the whole project tree. */
    ALL
}
