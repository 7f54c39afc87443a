/*
 * Calls PolicyFactory.build directly with the default catalog, an extension-to-codes map and a set
 * of extensions given formatting. It checks the failure message for unknown codes and the policy
 * returned for each extension.
 */
package io.github.brarebex.languagecheck.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.brarebex.languagecheck.model.LanguageCatalog;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.gradle.api.GradleException;
import org.junit.jupiter.api.Test;

/** Unknown codes, the formatting code and the formatting-extension set. */
class PolicyFactoryTest {

    private final LanguageCatalog catalog = LanguageCatalog.loadDefaults();

    @Test
    void unknownCodesAreListedWithTheAvailableOnes() {
        Map<String, Set<String>> mapping = new LinkedHashMap<String, Set<String>>();
        // Known codes and the formatting code are accepted, so only zz and aa are reported.
        mapping.put("md", codes("de", "zz", "formatting"));
        mapping.put("txt", codes("aa"));
        String message = assertThrows(GradleException.class,
                () -> PolicyFactory.build(catalog, mapping, Collections.<String>emptySet())).getMessage();
        // aa comes before zz even though md, and with it zz, is met first; the catalog's full code
        // list follows.
        assertTrue(message.contains("codes in setExtensions mapping: [aa, zz]; available: " + catalog.codes()),
                message);
    }

    @Test
    void formattingComesFromTheCodeOrTheFormattingExtensionSet() {
        Map<String, Set<String>> mapping = new LinkedHashMap<String, Set<String>>();
        // The key .MD and the code Formatting are both normalised, so the returned key is md and
        // formatting is on for it.
        mapping.put(".MD", codes("de", "Formatting"));
        mapping.put("txt", codes("de"));
        mapping.put("adoc", codes("de"));
        // adoc's mapping lists only de, so its formatting can come only from the third argument.
        Map<String, CharPolicy> policies = PolicyFactory.build(catalog, mapping, codes("adoc"));
        assertEquals(codes("md", "txt", "adoc"), policies.keySet());
        assertTrue(policies.get("md").allows(0x2014));
        // txt shows the default: formatting refused, de's letters allowed.
        assertFalse(policies.get("txt").allows(0x2014));
        assertTrue(policies.get("txt").allows(0xDF));
        assertTrue(policies.get("adoc").allows(0x2014));
    }

    private static Set<String> codes(String... codes) {
        return new LinkedHashSet<String>(Arrays.asList(codes));
    }
}
