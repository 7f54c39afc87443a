package io.github.brarebex.languagecheck.check;

import io.github.brarebex.languagecheck.scan.ScanMode;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.gradle.api.GradleException;

/**
 * Renderer: turns a {@link ReportAccumulator} plus scan metadata into the human-readable
 * report text and writes it to the configured report file.
 *
 * <p>Gradle-free except for error mapping: the only Gradle dependency here is
 * {@link GradleException}, which surfaces an IO failure as a build error.
 */
public final class ReportWriter {

    private ReportWriter() {
    }

    /**
     * Renders {@code report} into {@code reportFile}. The layout is a deterministic
     * plain-text document: metadata header, files with violations (capped), skipped notes.
     *
     * @param reportFile the configured report path (parent directories are created if missing)
     * @param mode       the resolved scan mode actually used
     * @param projectDir the scanned project root
     * @param report     the accumulator holding per-file outcomes
     */
    public static void write(File reportFile, ScanMode mode, File projectDir,
                             ReportAccumulator report) {
        StringBuilder sb = new StringBuilder();
        sb.append("Language Check report\n");
        sb.append("=====================\n");
        sb.append("Mode: ").append(mode).append('\n');
        sb.append("Root: ").append(projectDir).append('\n');
        sb.append("Checked: ").append(report.checkedFiles()).append(" file(s)\n");
        sb.append("Violations: ").append(report.totalViolations()).append('\n');
        sb.append('\n');

        if (!report.violationBlocks().isEmpty()) {
            sb.append("Files with violations:\n");
            for (String block : report.violationBlocks()) {
                sb.append(block).append('\n');
            }
            sb.append('\n');
        } else {
            sb.append("No violations.\n\n");
        }

        if (!report.skippedNotes().isEmpty()) {
            sb.append("Skipped:\n");
            for (String note : report.skippedNotes()) {
                sb.append(note).append('\n');
            }
            sb.append('\n');
        }

        File parent = reportFile.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new GradleException("Failed to create report directory: " + parent);
        }
        try (Writer w = Files.newBufferedWriter(reportFile.toPath(), StandardCharsets.UTF_8)) {
            w.write(sb.toString());
        } catch (IOException e) {
            throw new GradleException("Failed to write language check report: " + reportFile, e);
        }
    }
}
