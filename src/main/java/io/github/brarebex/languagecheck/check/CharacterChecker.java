package io.github.brarebex.languagecheck.check;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks a decoded text code point by code point and collects the ones that a {@link CharPolicy}
 * refuses, with their 1-based line numbers.
 *
 * <p>A supplementary character counts as one code point; a new line starts after each {@code \n}.
 */
public final class CharacterChecker {

    /**
     * Checks {@code text} against {@code policy}.
     *
     * @param maxSamples how many violations to keep as samples (0 keeps none); all are counted
     * @return the first {@code maxSamples} violations in order, with the total count
     */
    public CheckResult check(String text, CharPolicy policy, int maxSamples) {
        List<Violation> samples = new ArrayList<Violation>();
        int total = 0;
        int line = 1;
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            if (codePoint == '\n') {
                line++;
            } else if (!policy.allows(codePoint)) {
                total++;
                if (samples.size() < maxSamples) {
                    samples.add(new Violation(line, codePoint));
                }
            }
            i += Character.charCount(codePoint);
        }
        return new CheckResult(samples, total);
    }
}
