/*
 * Builds one ExclusionMatcher from a file list, a dir list and an extension list, then probes it
 * with relative paths.
 */
package io.github.brarebex.languagecheck.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

import org.junit.jupiter.api.Test;

/** Excluded files, dirs at any depth and extensions in every written form. */
class ExclusionMatcherTest {

    @Test
    void excludesFilesDirsAtAnyDepthAndExtensionsInAnyForm() {
        // Each list is given in raw form: a leading ./, a trailing slash, and extensions with
        // spaces, dots, upper case, a null and an empty entry.
        ExclusionMatcher matcher = new ExclusionMatcher(
                Collections.singleton("./docs/skip.md"),
                Collections.singleton("build/"),
                new LinkedHashSet<String>(Arrays.asList(" .LOG", "tmp", null, "")));
        assertTrue(matcher.isExcludedFile("docs/skip.md"));
        assertFalse(matcher.isExcludedFile("docs/keep.md"));
        assertTrue(matcher.isExcludedDir("a/b/build"));
        // Backslash separators count as slashes, so a build dir anywhere in the path excludes the
        // file.
        assertTrue(matcher.isExcludedFile("a\\build\\x.md"));
        // Dir names match whole path segments only.
        assertFalse(matcher.isExcludedDir("a/builder"));
        assertTrue(matcher.isExcludedFile("x/App.Log"));
        assertTrue(matcher.isExcludedFile("y.tmp"));
        // A name made of only a dot and log is not excluded by the log extension.
        assertFalse(matcher.isExcludedFile(".log"));
        // The dot in a directory name does not give README an extension.
        assertEquals("", ExclusionMatcher.extensionOf("dir.d/README"));
    }
}
