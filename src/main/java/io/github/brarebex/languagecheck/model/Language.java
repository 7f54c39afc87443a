package io.github.brarebex.languagecheck.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A language definition: short code, display name, and code-point coverage.
 * <p>
 * Character set is expressed as a list of Unicode ranges; ranges may overlap
 * across languages (and may contain gaps — uncovered code points inside a
 * range are simply part of a different language or are uncovered).
 * Single-character code points are stored as degenerate {@code <start, start>}
 * ranges ({@link UnicodeRange}).
 * <p>
 * Instances are built by the validating {@code static Language.of(...)}
 * factory that the catalog calls after parsing.  Public access is via the
 * accessors below; the range list is unmodifiable.
 */
public final class Language {

    private final String code;
    private final String name;
    /** Source representation: ranges (resolved from points in {@link #of}). */
    private final List<UnicodeRange> ranges;

    /**
     * Validating factory used by {@link LanguageCatalog} after Gson parsing.
     * Converts the deserialized {@link Chars} (points + ranges) into a flat,
     * unmodifiable range list and validates structural invariants.
     *
     * @param code    language code, non-null, non-empty.
     * @param name    human-readable name, non-null, non-empty.
     * @param chars   deserialized character data; may be {@code null} (yields
     *                an empty range list).
     * @throws IllegalArgumentException on any structural issue.
     */
    static Language of(String code, String name, Chars chars) {
        // Whitespace-only codes are rejected, but the code is stored untrimmed, so " en" stays
        // distinct from "en".
        if (code == null || code.trim().isEmpty()) {
            throw new IllegalArgumentException("Language code must not be empty");
        }
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Language '" + code + "' without a name");
        }
        // This suffix is added to every error below so a failure names the language it came from.
        String ctx = " (language '" + code + "')";
        List<UnicodeRange> resolved = new ArrayList<>();
        if (chars != null) {
            if (chars.points != null) {
                for (Integer p : chars.points) {
                    if (p == null) {
                        throw new IllegalArgumentException("Null code point in chars" + ctx);
                    }
                    // This repeats the bounds check in UnicodeRange so the message carries the
                    // language context instead of the bare range error.
                    if (p < 0 || p > Character.MAX_CODE_POINT) {
                        throw new IllegalArgumentException(
                                "Code point out of range in chars" + ctx + ": " + p);
                    }
                    // Point → degenerate range.  size() == 1, contains(p) == true.
                    resolved.add(UnicodeRange.single(p));
                }
            }
            // Only null entries are rejected here; the range objects are taken as deserialized.
            // Points are added before ranges, which is the order chars() reports.
            if (chars.ranges != null) {
                for (UnicodeRange r : chars.ranges) {
                    if (r == null) {
                        throw new IllegalArgumentException("Null range in chars" + ctx);
                    }
                    resolved.add(r);
                }
            }
        }
        // A null chars block or two absent lists give an empty coverage list, so contains() is
        // always false for that language.
        return new Language(code, name, resolved);
    }

    /** Canonical constructor — called by {@link #of}. */
    Language(String code, String name, List<UnicodeRange> ranges) {
        // Nothing is checked here; only of() validates, so package callers that bypass it get no
        // checks.
        this.code = code;
        this.name = name;
        // Defensive copy → unmodifiable.
        this.ranges = Collections.unmodifiableList(new ArrayList<>(ranges));
    }

    // --- public accessors ---------------------------------------------------

    /** Language code (e.g. {@code zh-Hans}). */
    public String code() { return code; }

    /** Human-readable name. */
    public String name() { return name; }

    /** Code-point coverage; points first, then ranges, in source order. */
    public List<UnicodeRange> chars() { return ranges; }

    /** Cheap membership test; linear in number of ranges. */
    public boolean contains(int codePoint) {
        // The first match wins, so overlapping or duplicate ranges change nothing but the scan
        // length.
        for (UnicodeRange r : ranges) {
            if (r.contains(codePoint)) return true;
        }
        return false;
    }

    /**
     * Wire shape of a {@code chars} block: bare integers ({@code points}) and
     * {@link UnicodeRange} objects ({@code ranges}).  Gson writes the fields
     * directly via reflection.
     */
    static final class Chars {
        /** Single code points; merged into {@link #ranges} as degenerate ranges. */
        List<Integer> points;
        /** Multi-char ranges; appended after the points in {@code ranges}. */
        List<UnicodeRange> ranges;
    }
}
