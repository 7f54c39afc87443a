package io.github.brarebex.languagecheck.check;

import io.github.brarebex.languagecheck.model.Language;
import io.github.brarebex.languagecheck.model.LanguageCatalog;
import io.github.brarebex.languagecheck.model.UnicodeRange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An immutable, O(log n) per-character allow-list policy: ASCII plus a set of Unicode ranges,
 * optionally extended by a universal formatting set.
 *
 * <p>A code point is allowed when it is ASCII (&lt; U+0080), OR (when {@code asciiOnly} is false)
 * in the formatting set, OR inside one of the language ranges. The range list is kept sorted and
 * merged, so {@link #allows(int)} is a binary search.
 */
public final class CharPolicy {

    /** True for the ASCII-only policy: only ASCII is allowed. */
    private final boolean asciiOnly;

    /** Sorted, non-overlapping, merged Unicode ranges from the selected language(s). */
    private final List<UnicodeRange> ranges;

    /** Sorted universal formatting code points; empty when {@code asciiOnly}. */
    private final int[] formatting;

    private CharPolicy(boolean asciiOnly, List<UnicodeRange> ranges, int[] formatting) {
        this.asciiOnly = asciiOnly;
        // Merging once here lets allows binary-search. The unmodifiable wrapper blocks changes
        // through the field.
        this.ranges = Collections.unmodifiableList(mergeAndSort(ranges));
        // Cloning stops a caller's later writes to its array from changing this policy's answers.
        this.formatting = formatting.clone();
    }

    /** Pure-ASCII policy (no formatting set). */
    public static CharPolicy asciiOnly() {
        return new CharPolicy(true, Collections.<UnicodeRange>emptyList(), new int[0]);
    }

    /**
     * A policy for the union of the given languages, including the catalog's universal
     * formatting set. Equivalent to {@code forLanguages(languages, catalog, true)}.
     */
    public static CharPolicy forLanguages(List<Language> languages, LanguageCatalog catalog) {
        return forLanguages(languages, catalog, true);
    }

    /**
     * A policy for the union of the given languages. The free-form formatting-symbol set is
     * included only when {@code formattingAllowed} is true; set it false to enforce the selected
     * languages exactly (no symbols beyond the language ranges and ASCII). {@code null} languages
     * contribute nothing (ASCII only).
     */
    public static CharPolicy forLanguages(List<Language> languages, LanguageCatalog catalog,
                                          boolean formattingAllowed) {
        List<UnicodeRange> collected = new ArrayList<UnicodeRange>();
        if (languages != null) {
            for (Language language : languages) {
                if (language != null) {
                    collected.addAll(language.chars());
                }
            }
        }
        // A null catalog yields no formatting set even when formattingAllowed is true.
        int[] fmt = (formattingAllowed && catalog != null) ? catalog.formatting() : new int[0];
        // asciiOnly stays false, so with no languages only ASCII and the formatting set pass.
        return new CharPolicy(false, collected, fmt);
    }

    /** True if {@code codePoint} is permitted by this policy. ASCII is always allowed. */
    public boolean allows(int codePoint) {
        // ASCII passes here without any search, whatever the ranges or formatting set hold.
        if (codePoint < 128) {
            return true;
        }
        // Arrays.binarySearch only gives a reliable answer when formatting is in ascending order.
        if (!asciiOnly && Arrays.binarySearch(formatting, codePoint) >= 0) {
            return true;
        }
        int lo = 0;
        // With no ranges hi is -1, so the loop never runs and the result is false.
        int hi = ranges.size() - 1;
        while (lo <= hi) {
            // The unsigned shift keeps the midpoint non-negative even if lo + hi overflows.
            int mid = (lo + hi) >>> 1;
            UnicodeRange r = ranges.get(mid);
            // This works because ranges are sorted and disjoint, so at most one range can contain
            // the code point.
            if (codePoint < r.start()) {
                hi = mid - 1;
            } else if (codePoint > r.end()) {
                lo = mid + 1;
            } else {
                return true;
            }
        }
        return false;
    }

    /** Sorts by start, then merges overlapping/adjacent ranges so {@code allows} can binary-search. */
    private static List<UnicodeRange> mergeAndSort(List<UnicodeRange> input) {
        if (input == null || input.isEmpty()) {
            return Collections.emptyList();
        }
        // The copy means the caller's list is never reordered.
        List<UnicodeRange> sorted = new ArrayList<UnicodeRange>(input);
        sorted.sort((a, b) -> {
            int c = Integer.compare(a.start(), b.start());
            return c != 0 ? c : Integer.compare(a.end(), b.end());
        });
        List<UnicodeRange> merged = new ArrayList<UnicodeRange>();
        UnicodeRange cur = sorted.get(0);
        for (int i = 1; i < sorted.size(); i++) {
            UnicodeRange next = sorted.get(i);
            // The +1 also joins adjacent ranges, so [0x400,0x4FF] and [0x500,0x52F] become
            // [0x400,0x52F].
            if (next.start() <= cur.end() + 1) {
                // Math.max handles a range nested inside cur. For example, [0x400,0x4FF] then
                // [0x410,0x420] keeps end 0x4FF.
                cur = new UnicodeRange(cur.start(), Math.max(cur.end(), next.end()));
            } else {
                merged.add(cur);
                cur = next;
            }
        }
        merged.add(cur);
        return merged;
    }
}
