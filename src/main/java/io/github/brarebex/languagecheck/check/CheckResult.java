package io.github.brarebex.languagecheck.check;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The outcome of checking one file: a (possibly truncated) list of sample violations plus the
 * total number of violations found. {@code total} may exceed {@code samples.size()} once the
 * per-file sample cap is reached.
 *
 * <p>Invariants: {@code total >= 0} and {@code samples.size() <= total}. Enforced in the
 * constructor so an inconsistent result cannot exist.
 */
public final class CheckResult {

    private final List<Violation> samples;
    private final int total;

    public CheckResult(List<Violation> samples, int total) {
        if (samples == null) {
            throw new IllegalArgumentException("samples must not be null");
        }
        if (total < 0) {
            throw new IllegalArgumentException("total must be >= 0, got " + total);
        }
        if (samples.size() > total) {
            throw new IllegalArgumentException(
                    "samples (" + samples.size() + ") must not exceed total (" + total + ")");
        }
        this.samples = Collections.unmodifiableList(new ArrayList<Violation>(samples));
        this.total = total;
    }

    /** A clean file: no samples, zero violations. */
    public static CheckResult clean() {
        return new CheckResult(Collections.<Violation>emptyList(), 0);
    }

    /** The first violations found, up to the sample cap. */
    public List<Violation> samples() {
        return samples;
    }

    /** Total violation count (not limited to the cap). */
    public int total() {
        return total;
    }

    public boolean isClean() {
        return total == 0;
    }
}
