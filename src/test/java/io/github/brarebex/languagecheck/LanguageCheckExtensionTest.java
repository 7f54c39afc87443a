/*
 * Exercises setExtensions on an extension instance made through a ProjectBuilder project's object
 * factory. Each call rebinds the listed extensions: codes are trimmed, FORMATTING and Ascii are
 * accepted in any case, nulls are dropped, and a later call moves an extension out of whatever
 * binding an earlier call gave it.
 */
package io.github.brarebex.languagecheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Test;

/** How {@code setExtensions} moves extensions between languages, formatting and ascii. */
class LanguageCheckExtensionTest {

    private final LanguageCheckExtension extension = ProjectBuilder.builder().build().getObjects()
            .newInstance(LanguageCheckExtension.class);

    @Test
    void asciiDropsALanguageBindingAndBindingAgainMovesOutOfAscii() {
        // ".MD" and "txt" are stored as "md" and "txt", " de " is trimmed and the null code is
        // dropped, so md maps to de alone.
        extension.setExtensions(Arrays.asList(".MD", "txt"), Arrays.asList(" de ", "FORMATTING", null));
        assertEquals(Collections.singleton("de"), extension.declaredLanguages().get("md"));
        assertEquals(new LinkedHashSet<String>(Arrays.asList("md", "txt")), extension.declaredFormatting());

        // Binding md to ascii removes it from both the language map and the formatting set, even
        // though de is listed too; txt keeps its earlier binding.
        extension.setExtensions(Collections.singletonList("md"), Arrays.asList("de", "Ascii"));
        assertEquals(Collections.singleton("md"), extension.declaredAsciiOnly());
        assertEquals(Collections.singleton("txt"), extension.declaredLanguages().keySet());
        assertEquals(Collections.singleton("txt"), extension.declaredFormatting());

        // A plain language binding for both extensions takes md out of ascii and both out of
        // formatting.
        extension.setExtensions(Arrays.asList("md", "txt"), Collections.singletonList("ru"));
        assertTrue(extension.declaredAsciiOnly().isEmpty());
        assertTrue(extension.declaredFormatting().isEmpty());
        assertEquals(Collections.singleton("ru"), extension.declaredLanguages().get("md"));
    }
}
