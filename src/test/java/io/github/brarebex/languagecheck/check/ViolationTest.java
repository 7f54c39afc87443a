/*
 * Checks Violation.display(): the code point as U+XXXX, the character in quotes only when it is
 * printable, then its line.
 */
package io.github.brarebex.languagecheck.check;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** How a finding is rendered in the report. */
class ViolationTest {

    @Test
    void displayEchoesPrintableCharactersButNotControlCharacters() {
        assertEquals("U+00DF 'ß' (line 1)", new Violation(1, 0xDF).display());
        // 0x9C is a C1 control and 0x7F is DEL, so neither is quoted.
        assertEquals("U+009C (line 3)", new Violation(3, 0x9C).display());
        assertEquals("U+007F (line 2)", new Violation(2, 0x7F).display());
    }
}
