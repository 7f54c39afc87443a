/*
 * Checks CharPolicy values built from the default catalog. Ranges from several languages combine
 * into one allowed set, a formatting flag gates formatting code points such as the em dash, and
 * the ASCII-only policy refuses letters that a language would allow.
 */
package io.github.brarebex.languagecheck.check;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.brarebex.languagecheck.model.Language;
import io.github.brarebex.languagecheck.model.LanguageCatalog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Range merging, the formatting switch and the ASCII-only policy. */
class CharPolicyTest {

    private final LanguageCatalog catalog = LanguageCatalog.loadDefaults();

    @Test
    void overlappingAndAdjacentRangesOfSeveralLanguagesAreAllAllowed() {
        // ja: 3000-303F, 3040-309F, 30A0-30FF (adjacent), 4E00-9FFF, FF00-FFEF; zh-Hans overlaps it.
        List<Language> languages = Arrays.asList(catalog.language("ja"), catalog.language("zh-Hans"));
        CharPolicy policy = CharPolicy.forLanguages(languages, catalog);
        // The probes sit on range edges: 0x30FF ends the last adjacent ja range, 0x3400 and 0x4DBF
        // lie outside every listed ja range and so come from zh-Hans, and 0xFFEF is the last
        // allowed point.
        for (int allowed : new int[] {0x3000, 0x3040, 0x30FF, 0x3400, 0x4DBF, 0x4E00, 0x9FFF, 0xFFEF}) {
            assertTrue(policy.allows(allowed), Integer.toHexString(allowed));
        }
        // Each refused probe sits just outside an allowed range, such as 0x2FFF below 0x3000 and
        // 0xA000 above 0x9FFF.
        for (int refused : new int[] {0x2FFF, 0x3100, 0x33FF, 0xA000, 0xFFF0}) {
            assertFalse(policy.allows(refused), Integer.toHexString(refused));
        }
    }

    @Test
    void formattingIsAllowedOnlyWhenSwitchedOnAndAsciiOnlyRefusesLanguageLetters() {
        List<Language> german = Collections.singletonList(catalog.language("de"));
        // The three-argument form carries the formatting switch: false refuses U+2014, while de's
        // own ß stays allowed either way.
        assertFalse(CharPolicy.forLanguages(german, catalog, false).allows(0x2014));
        assertTrue(CharPolicy.forLanguages(german, catalog, true).allows(0x2014));
        assertTrue(CharPolicy.forLanguages(german, catalog, false).allows(0xDF));
        assertFalse(CharPolicy.asciiOnly().allows(0xDF));
        assertFalse(CharPolicy.asciiOnly().allows(0x2014));
        assertTrue(CharPolicy.asciiOnly().allows('~'));
    }
}
