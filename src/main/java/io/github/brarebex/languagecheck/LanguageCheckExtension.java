package io.github.brarebex.languagecheck;

import io.github.brarebex.languagecheck.check.PolicyFactory;
import io.github.brarebex.languagecheck.scan.ExtensionNormalizer;
import io.github.brarebex.languagecheck.scan.ScanMode;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.provider.MapProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.provider.SetProperty;

/**
 * DSL block {@code languageCheck { ... }}. All fields have safe defaults so the
 * plugin works with no configuration.
 *
 * <p>Extension-to-language bindings are declared programmatically via
 * {@link #setExtensions(List, List)}.</p>
 */
public abstract class LanguageCheckExtension {

    /**
     * These three collections are kept disjoint by setExtensions. An extension is either
     * ascii-only or has a language entry, and only an extension with a language entry may also be
     * in the formatting set. Linked collections keep declaration order.
     */
    private final Map<String, Set<String>> declaredLanguages = new LinkedHashMap<>();
    private final Set<String> declaredFormatting = new LinkedHashSet<>();
    private final Set<String> declaredAsciiOnly = new LinkedHashSet<>();

    public abstract Property<ScanMode> getScanMode();

    public abstract SetProperty<String> getExcludedFiles();

    public abstract SetProperty<String> getExcludedDirs();

    public abstract SetProperty<String> getExcludedExtensions();

    /**
     * Bind a group of file extensions to a list of languages. The special
     * language code {@code formatting} (case-insensitive) marks the group as a
     * formatting extension.
     *
     * <p>The special language code {@code ascii} (case-insensitive) marks the
     * group as "ASCII-only" and drops any language or formatting binding for
     * those extensions. A leading dot is optional.</p>
     *
     * @param extensions file extensions, with or without a leading dot
     * @param languages  allowed language codes present in the catalog, or the
     *                   special tokens {@code formatting} / {@code ascii}
     *                   (case-insensitive)
     */
    public void setExtensions(List<String> extensions, List<String> languages) {
        // A null or empty extension list is a no-op, whatever the languages argument holds.
        if (extensions == null || extensions.isEmpty()) {
            return;
        }
        Set<String> extSet = extensions.stream()
                .filter(Objects::nonNull)
                .map(ExtensionNormalizer::normalize)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // If every entry was null or normalized to empty, nothing is recorded.
        if (extSet.isEmpty()) {
            return;
        }
        boolean formatting = false;
        boolean ascii = false;
        Set<String> codeSet = new LinkedHashSet<>();
        if (languages != null) {
            for (String raw : languages) {
                if (raw == null) {
                    continue;
                }
                String code = raw.trim();
                if (code.isEmpty()) {
                    continue;
                }
                // Marker tokens match case-insensitively after trimming. Other codes keep their
                // case and are not checked against the catalog here.
                if (code.equalsIgnoreCase(PolicyFactory.FORMATTING)) {
                    formatting = true;
                } else if (code.equalsIgnoreCase(PolicyFactory.ASCII)) {
                    ascii = true;
                } else {
                    codeSet.add(code);
                }
            }
        }
        // ascii overrides everything else in the same call. Language codes and formatting given
        // alongside it are ignored, and earlier bindings for these extensions are dropped.
        if (ascii) {
            declaredAsciiOnly.addAll(extSet);
            declaredLanguages.keySet().removeAll(extSet);
            declaredFormatting.removeAll(extSet);
            return;
        }
        // Re-mapping an extension to a language list moves it out of ascii-only.
        declaredAsciiOnly.removeAll(extSet);
        // Each call replaces earlier codes rather than merging with them, and each extension gets
        // its own copy of the set. Passing only formatting maps the extension to an empty code
        // set.
        for (String ext : extSet) {
            declaredLanguages.put(ext, new LinkedHashSet<>(codeSet));
        }
        if (formatting) {
            declaredFormatting.addAll(extSet);
        } else {
            // Rebinding without the formatting token clears an earlier formatting mark.
            declaredFormatting.removeAll(extSet);
        }
    }

    /** Snapshot of {@code extension -> set of language codes}. */
    Map<String, Set<String>> declaredLanguages() {
        // Deep copy, so the task's value does not change with later setExtensions calls.
        Map<String, Set<String>> copy = new LinkedHashMap<>();
        declaredLanguages.forEach((ext, codes) -> copy.put(ext, Collections.unmodifiableSet(new LinkedHashSet<>(codes))));
        return Collections.unmodifiableMap(copy);
    }

    Set<String> declaredFormatting() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(declaredFormatting));
    }

    /** Snapshot of extensions bound to the special {@code ascii} marker. */
    Set<String> declaredAsciiOnly() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(declaredAsciiOnly));
    }

    public abstract SetProperty<String> getUtf8ExemptExtensions();

    public abstract Property<Long> getMaxFileSize();

    public abstract Property<Integer> getMaxViolationsPerFile();

    public abstract MapProperty<String, File> getCustomLanguages();

    /**
     * Registering the same code again replaces the earlier file.
     */
    public void addCustomLanguage(String languageCode, File languageFile) {
        getCustomLanguages().put(languageCode, languageFile);
    }

    public abstract Property<Boolean> getFailOnViolation();

    public abstract Property<Long> getGitTimeoutSeconds();

    public abstract RegularFileProperty getReportFile();
}
