package io.github.brarebex.languagecheck.model;

import java.util.Objects;

/**
 * A contiguous, inclusive range of Unicode code points {@code [start, end]}.
 * <p>
 * Value object — immutable, equality and hashCode derived from
 * {@code (start, end)}.  Ranges may overlap with other ranges within the
 * same {@link Language} or across languages; the catalogue does not require
 * disjointness.
 * <p>
 * A range with {@code start == end} is equivalent to a single code point
 * at that position.  See {@link UnicodeRangeDeserializer} for the
 * Gson adapter contract.
 */
public final class UnicodeRange {

    /**
     * Invariant: 0 <= start <= end <= Character.MAX_CODE_POINT, enforced only by the constructor.
     */
    private final int start;
    private final int end;

    /**
     * Creates a new immutable range.
     *
     * @param start first code point, inclusive, {@code >= 0}.
     * @param end   last code point, inclusive, {@code >= start}.
     * @throws IllegalArgumentException if {@code start < 0}, {@code end < start}
     *         or {@code end > 0x10FFFF}.
     */
    public UnicodeRange(int start, int end) {
        // No separate upper check on start is needed. A start above the maximum fails either as
        // end < start or as end out of bounds; for example, (0x110000, 0x110000) fails the last
        // check.
        if (start < 0) {
            throw new IllegalArgumentException(
                    "Unicode range start must be >= 0, got " + start);
        }
        if (end < start) {
            throw new IllegalArgumentException(
                    "Unicode range end (" + end + ") must be >= start (" + start + ")");
        }
        if (end > Character.MAX_CODE_POINT) {
            throw new IllegalArgumentException(
                    "Unicode range end out of bounds: " + end +
                            " (max " + Character.MAX_CODE_POINT + ")");
        }
        this.start = start;
        this.end = end;
    }

    /** Static convenience factory. */
    public static UnicodeRange of(int start, int end) { return new UnicodeRange(start, end); }

    /** A degenerate range consisting of exactly one code point. */
    public static UnicodeRange single(int codePoint) { return new UnicodeRange(codePoint, codePoint); }

    /** @return first code point (inclusive). */
    public int start() { return start; }

    /** @return last code point (inclusive). */
    public int end() { return end; }

    /** Number of code points in the range ({@code == end - start + 1}). */
    public int size() { return end - start + 1; }

    /** @return {@code true} iff {@code codePoint} falls in {@code [start, end]}. */
    public boolean contains(int codePoint) {
        // Negative or out-of-range values return false and never throw.
        return codePoint >= start && codePoint <= end;
    }

    // ---- Object overrides ----

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UnicodeRange)) return false;
        UnicodeRange that = (UnicodeRange) o;
        return start == that.start && end == that.end;
    }

    /**
     * This is built from the same two fields as equals(), so equal ranges hash alike.
     */
    @Override public int hashCode() { return Objects.hash(start, end); }

    @Override public String toString() {
        // Hex digits are not zero-padded: single(0x41) prints "U+41" and of(0x41, 0x5A) prints
        // "U+41..U+5A".
        if (start == end) return "U+" + Integer.toHexString(start).toUpperCase();
        return "U+" + Integer.toHexString(start).toUpperCase()
                + "..U+" + Integer.toHexString(end).toUpperCase();
    }
}
