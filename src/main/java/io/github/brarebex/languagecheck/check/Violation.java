package io.github.brarebex.languagecheck.check;

import java.util.Locale;
import java.util.Objects;

/**
 * One disallowed character finding: where it is and which code point it is.
 *
 * <p>Violations are stored compactly — only the line number and code point (never the source
 * line). Rendering ({@link #display()}) requires no access to the original file: a printable
 * character is shown as {@code U+551A '唚'}, a control character as the notation alone
 * ({@code U+009C}), and the line number is always appended.
 */
public final class Violation {

    /** 1-based line number where the disallowed character occurs. */
    private final int line;

    /** Unicode code point of the disallowed character. */
    private final int codePoint;

    public Violation(int line, int codePoint) {
        if (line < 1) {
            throw new IllegalArgumentException("line must be >= 1, got " + line);
        }
        // The upper bound is 0x10FFFF. Rejecting larger values here keeps Character.toChars in
        // display from throwing.
        if (codePoint < 0 || codePoint > Character.MAX_CODE_POINT) {
            throw new IllegalArgumentException("codePoint out of range: " + codePoint);
        }
        this.line = line;
        this.codePoint = codePoint;
    }

    /** 1-based line number of the finding. */
    public int line() {
        return line;
    }

    /** Unicode code point of the disallowed character. */
    public int codePoint() {
        return codePoint;
    }

    /**
     * Single-line rendering: {@code U+<HEX> '<char>' (line N)} for printable characters,
     * {@code U+<HEX> (line N)} (notation alone) for control characters. The line number is
     * always appended.
     */
    public String display() {
        StringBuilder sb = new StringBuilder().append("U+").append(hex(codePoint));
        if (isPrintable(codePoint)) {
            // For code points above U+FFFF, toChars yields two chars (a surrogate pair), so the
            // whole character is shown.
            sb.append(" '").append(new String(Character.toChars(codePoint))).append('\'');
        }
        return sb.append(" (line ").append(line).append(')').toString();
    }

    /** True if the code point is safe to echo verbatim (not a control character). */
    private static boolean isPrintable(int cp) {
        // C0 controls (< 0x20), DEL, and C1 controls (0x7F–0x9F) must not be emitted into reports.
        return cp >= 0x20 && (cp < 0x7F || cp > 0x9F);
    }

    /** Upper-case hex, at least four digits (standard Unicode notation). */
    private static String hex(int cp) {
        // This pads to four digits but never truncates: 0x9C gives "009C" and 0x1F600 gives
        // "1F600".
        return String.format(Locale.ROOT, "%04X", cp);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Violation)) {
            return false;
        }
        Violation that = (Violation) o;
        // Two findings of the same code point on the same line compare equal, so a set keeps only
        // one of them.
        return line == that.line && codePoint == that.codePoint;
    }

    @Override
    public int hashCode() {
        // This hashes the same two fields that equals compares, so equal violations always hash
        // alike.
        return Objects.hash(line, codePoint);
    }

    @Override
    public String toString() {
        return display();
    }
}
