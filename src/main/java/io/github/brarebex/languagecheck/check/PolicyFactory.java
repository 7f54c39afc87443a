package io.github.brarebex.languagecheck.check;

import io.github.brarebex.languagecheck.model.Language;
import io.github.brarebex.languagecheck.model.LanguageCatalog;
import io.github.brarebex.languagecheck.scan.ExtensionNormalizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.gradle.api.GradleException;

/**
 * Builds the extension → {@link CharPolicy} registry from the {@code languageCheck.setExtensions}
 * mapping and the pre-resolved formatting-extension set, validating language codes.
 *
 * <p>Formatting is <strong>per extension</strong>: it is included for an extension when that
 * extension is in the formatting-extension set or its codes contain the explicit
 * {@code "formatting"} code. Any other extension is checked against the selected languages and
 * ASCII only.
 */
public final class PolicyFactory {

    /** Language code that switches on the formatting-symbol set for that extension. */
    public static final String FORMATTING = "formatting";

    public static final String ASCII = "ascii";

    private PolicyFactory() {
    }

    /**
     * Builds the per-extension policies.
     *
     * @param catalog             the resolved language catalog (code → definition)
     * @param rawMapping          {@code extension → language codes} from {@code setExtensions}
     * @param formattingExtensions normalized extensions that include the formatting set;
     *                            unmarked extensions are language-only
     * @throws GradleException if any code in the mapping is unknown (and is not {@code "formatting"})
     */
    public static Map<String, CharPolicy> build(LanguageCatalog catalog,
                                                Map<String, Set<String>> rawMapping,
                                                Set<String> formattingExtensions) {
        if (rawMapping == null || rawMapping.isEmpty()) {
            return new HashMap<String, CharPolicy>();
        }
        Set<String> fmtExts = formattingExtensions == null ? Collections.<String>emptySet()
                : formattingExtensions;

        Set<String> unknown = new TreeSet<String>();
        for (Set<String> codes : rawMapping.values()) {
            if (codes == null) {
                continue;
            }
            for (String rawCode : codes) {
                if (rawCode == null) {
                    continue;
                }
                String code = rawCode.trim();
                if (code.isEmpty() || FORMATTING.equalsIgnoreCase(code)) {
                    continue;
                }
                if (catalog.language(code) == null) {
                    unknown.add(rawCode);
                }
            }
        }
        if (!unknown.isEmpty()) {
            throw new GradleException("languageCheck: unknown language codes in setExtensions mapping: "
                    + unknown + "; available: " + catalog.codes());
        }

        Map<String, CharPolicy> out = new HashMap<String, CharPolicy>();
        for (Map.Entry<String, Set<String>> entry : rawMapping.entrySet()) {
            String ext = ExtensionNormalizer.normalize(entry.getKey());
            if (ext.isEmpty()) {
                continue;
            }
            List<Language> languages = new ArrayList<Language>();
            // Extensions in the formatting set start formatting-on; an explicit "formatting"
            // code below switches it on as well.
            boolean formatting = fmtExts.contains(ext);
            if (entry.getValue() != null) {
                for (String rawCode : entry.getValue()) {
                    if (rawCode == null) {
                        continue;
                    }
                    String code = rawCode.trim();
                    if (code.isEmpty()) {
                        continue;
                    }
                    if (FORMATTING.equalsIgnoreCase(code)) {
                        formatting = true;
                    } else {
                        languages.add(catalog.language(code));
                    }
                }
            }
            out.put(ext, CharPolicy.forLanguages(languages, catalog, formatting));
        }
        return out;
    }
}
