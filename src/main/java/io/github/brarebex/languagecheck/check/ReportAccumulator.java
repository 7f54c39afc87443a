package io.github.brarebex.languagecheck.check;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects per-file outcomes during a check run for the report writer.
 *
 * <p>Records are kept in the order callers feed them, so a sorted input gives a stable report.
 * Skipped files are recorded through {@link #skipped(String, String)} alongside the violations.
 */
public final class ReportAccumulator {

    /** One entry per file that had at least one violation (capped samples + "and N more" note). */
    private final List<String> violationBlocks = new ArrayList<String>();
    /** One entry per skipped file. */
    private final List<String> skippedNotes = new ArrayList<String>();
    /** Count of files that were read and checked (regardless of outcome). */
    private int checkedFiles;
    /** Sum of {@link CheckResult#total()} across all checked files. */
    private int totalViolations;

    /** Records that a file was read and checked. */
    public void fileChecked(String rel) {
        checkedFiles++;
    }

    /**
     * Records a file's violations. Writes a block with up to the result's capped samples plus an
     * "and N more" line when {@code total} exceeds the samples held.
     */
    public void violations(String rel, CheckResult result) {
        totalViolations += result.total();
        StringBuilder sb = new StringBuilder();
        sb.append(rel).append(" (").append(result.total())
                .append(result.total() == 1 ? " violation)" : " violations)");
        for (Violation v : result.samples()) {
            sb.append('\n').append("  ").append(v.display());
        }
        if (result.total() > result.samples().size()) {
            sb.append('\n').append("  ... and ")
                    .append(result.total() - result.samples().size()).append(" more");
        }
        violationBlocks.add(sb.toString());
    }

    /** Records a skipped file with the reason. */
    public void skipped(String rel, String reason) {
        skippedNotes.add(rel + ": " + reason);
    }

    public int checkedFiles() {
        return checkedFiles;
    }

    public int totalViolations() {
        return totalViolations;
    }

    /** The violation blocks, for the writer. */
    public List<String> violationBlocks() {
        return violationBlocks;
    }

    /** The skipped notes, for the writer. */
    public List<String> skippedNotes() {
        return skippedNotes;
    }
}
