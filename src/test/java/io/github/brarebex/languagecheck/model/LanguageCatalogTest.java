/*
 * Tests LanguageCatalog loading: the built-in set from loadDefaults, custom files given to load as
 * a code-to-file map, and the errors a bad file produces. The catalog helper writes one JSON file
 * into a temporary directory and loads it under a given code. Bad contents fail only when
 * language(code) is called, while a missing file fails inside load itself.
 */
package io.github.brarebex.languagecheck.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Built-in data, custom files and the errors a language file can hold. */
class LanguageCatalogTest {

    @TempDir
    File dir;

    @Test
    void everyBuiltInLanguageAndTheFormattingSetLoad() {
        LanguageCatalog catalog = LanguageCatalog.loadDefaults();
        // The loaded set matches BUILT_IN_CODES in size, so no built-in language is left out.
        assertEquals(LanguageCatalog.BUILT_IN_CODES.size(), catalog.languages().size());
        assertTrue(catalog.language("de").contains(0x1E9E));
        assertTrue(catalog.language("zh-Hant").contains(0x3105));
        // U+3105 is allowed in zh-Hant but not in zh-Hans, so the two codes load separate data.
        assertFalse(catalog.language("zh-Hans").contains(0x3105));
        assertTrue(catalog.isFormattingCodePoint(0x2014));
    }

    @Test
    void aCustomFileReplacesTheBuiltInLanguage() throws IOException {
        // The file starts with a byte-order mark, which loading tolerates. The range has a start
        // and no end, and 0x100 being allowed shows it still covers its start.
        LanguageCatalog catalog = catalog("de", "\ufeff{\"code\": \"de\", \"name\": \"Eszett\","
                + " \"chars\": {\"points\": [223], \"ranges\": [{\"start\": 256}]}}");
        assertTrue(catalog.language("de").contains(0xDF));
        assertTrue(catalog.language("de").contains(0x100));
        // 0xE4 lies outside both the points and the range, so it is refused.
        assertFalse(catalog.language("de").contains(0xE4));
        // Replacing de adds no code, so the count stays at the built-in size.
        assertEquals(LanguageCatalog.BUILT_IN_CODES.size(), catalog.codes().size());
    }

    @Test
    void badLanguageFilesAreRefusedWithTheirCause() throws IOException {
        // The file's code must match the key it is loaded under.
        assertMessage("Language code mismatch: expected 'xx', got 'de'",
                "{\"code\": \"de\", \"name\": \"German\"}");
        assertMessage("Malformed language JSON", "{\"code\": \"xx\", ");
        // 1114112 is 0x110000, one past the last Unicode code point.
        assertMessage("Code point out of range in chars (language 'xx'): 1114112",
                "{\"code\": \"xx\", \"name\": \"X\", \"chars\": {\"points\": [1114112]}}");
        assertMessage("Language 'xx' without a name", "{\"code\": \"xx\"}");
        // A missing file fails in load, before any language is looked up.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> LanguageCatalog.load(
                Collections.singletonMap("xx", new File(dir, "none.json")))).getMessage()
                .startsWith("Custom language file does not exist"));
    }

    private void assertMessage(String expected, String json) throws IOException {
        LanguageCatalog catalog = catalog("xx", json);
        String message = assertThrows(IllegalArgumentException.class, () -> catalog.language("xx")).getMessage();
        assertTrue(message.contains(expected), message);
    }

    private LanguageCatalog catalog(String code, String json) throws IOException {
        File file = new File(dir, code + ".json");
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return LanguageCatalog.load(Collections.singletonMap(code, file));
    }
}
