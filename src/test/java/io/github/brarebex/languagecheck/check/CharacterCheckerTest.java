/*
 * Runs the checker once with the ASCII-only policy and a cap of two samples.
 */
package io.github.brarebex.languagecheck.check;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Line numbers, the sample cap and supplementary code points. */
class CharacterCheckerTest {

    @Test
    void countsEveryRefusedCodePointAndKeepsTheFirstSamplesWithTheirLines() {
        CheckResult result = new CharacterChecker().check("a\nß\n\uD83D\uDE00ßß", CharPolicy.asciiOnly(), 2);
        assertEquals(4, result.total());
        assertEquals(Arrays.asList(new Violation(2, 0xDF), new Violation(3, 0x1F600)), result.samples());
    }
}
