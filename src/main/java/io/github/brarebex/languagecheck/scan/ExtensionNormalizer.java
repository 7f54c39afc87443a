package io.github.brarebex.languagecheck.scan;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Brings file extensions to the one form that {@link ExclusionMatcher#extensionOf(String)} returns:
 * trimmed, without a leading dot, lower case.
 */
public final class ExtensionNormalizer {

    private ExtensionNormalizer() {
    }

    /** Normalizes one extension: {@code " .MD "} becomes {@code "md"}. */
    public static String normalize(String extension) {
        String ext = extension.trim();
        if (ext.startsWith(".")) {
            ext = ext.substring(1);
        }
        return ext.toLowerCase(Locale.ROOT);
    }

    /**
     * Normalizes each entry, in order; null and empty entries are dropped.
     *
     * @param extensions raw extensions; {@code null} gives an empty set
     */
    public static Set<String> normalizeSet(Set<String> extensions) {
        Set<String> out = new LinkedHashSet<String>();
        if (extensions != null) {
            for (String extension : extensions) {
                if (extension == null) {
                    continue;
                }
                String ext = normalize(extension);
                if (!ext.isEmpty()) {
                    out.add(ext);
                }
            }
        }
        return out;
    }
}
