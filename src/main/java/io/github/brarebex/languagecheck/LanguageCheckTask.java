package io.github.brarebex.languagecheck;

import io.github.brarebex.languagecheck.check.CharPolicy;
import io.github.brarebex.languagecheck.check.CharacterChecker;
import io.github.brarebex.languagecheck.check.FileChecker;
import io.github.brarebex.languagecheck.check.PolicyFactory;
import io.github.brarebex.languagecheck.check.ReportAccumulator;
import io.github.brarebex.languagecheck.check.ReportWriter;
import io.github.brarebex.languagecheck.model.LanguageCatalog;
import io.github.brarebex.languagecheck.scan.ExclusionMatcher;
import io.github.brarebex.languagecheck.scan.ExtensionNormalizer;
import io.github.brarebex.languagecheck.scan.FileScanner;
import io.github.brarebex.languagecheck.scan.ScanMode;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.provider.MapProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.provider.SetProperty;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.OutputFile;
import org.gradle.api.tasks.TaskAction;
import org.gradle.work.DisableCachingByDefault;

/**
 * Validates every project file against the character-set whitelist implied by
 * its extension, or the ASCII-only policy for extensions listed in
 * {@link #getAsciiOnlyExtensions()}. Produces a report; fails the build by
 * default.
 */
@DisableCachingByDefault(because = "The scanned file set is the whole project "
        + "working tree, not modelled as task inputs.")
public abstract class LanguageCheckTask extends DefaultTask {

    public LanguageCheckTask() {
        setGroup("verification");
        setDescription("Validates allowed Unicode alphabets in project files by extension-to-language mapping.");
        // Never up to date: the scan always runs.
        getOutputs().upToDateWhen(t -> false);
    }

    /**
     * Configuration is not modelled as task input; only the report is a declared output.
     */
    @Internal
    public abstract Property<ScanMode> getScanMode();

    @Internal
    public abstract SetProperty<String> getExcludedFiles();

    @Internal
    public abstract SetProperty<String> getExcludedDirs();

    @Internal
    public abstract SetProperty<String> getExcludedExtensions();

    /**
     * {@code extension -> set of allowed language codes}; resolved from DSL by the plugin.
     * An extension may alternatively be declared as ASCII-only; see {@link #getAsciiOnlyExtensions()}.
     */
    @Internal
    public abstract MapProperty<String, Set<String>> getExtensionLanguages();

    /**
     * Extensions bound to the special {@code ascii} marker; their files are
     * checked with the ASCII-only policy. Wins over {@link #getExtensionLanguages}
     * for the same key.
     */
    @Internal
    public abstract SetProperty<String> getAsciiOnlyExtensions();

    /** Extensions bound to the special {@code formatting} marker. */
    @Internal
    public abstract SetProperty<String> getFormattingExtensions();

    @Internal
    public abstract SetProperty<String> getUtf8ExemptExtensions();

    @Internal
    public abstract Property<Long> getMaxFileSize();

    @Internal
    public abstract Property<Integer> getMaxViolationsPerFile();

    @Internal
    public abstract Property<Boolean> getFailOnViolation();

    @Internal
    public abstract Property<Long> getGitTimeoutSeconds();

    @Internal
    public abstract MapProperty<String, File> getCustomLanguages();

    @OutputFile
    public abstract RegularFileProperty getReportFile();

    /** Project directory, supplied by the plugin; never read from {@code Task.getProject()}. */
    @Internal
    public abstract DirectoryProperty getProjectDirectory();

    @TaskAction
    public void run() {
        File projectDir = getProjectDirectory().get().getAsFile();
        ScanMode mode = getScanMode().get();

        // Limits are validated before the catalog is loaded or any file is listed, so a bad
        // setting fails without I/O.
        validateConfig();
        LanguageCatalog catalog = loadCatalog();
        ExclusionMatcher matcher = buildExclusionMatcher();

        Map<String, CharPolicy> policyByExtension = buildPolicies(catalog);
        // Lookups below use ExclusionMatcher.extensionOf, so these sets and the policy map keys
        // must be in the same normalized form for a file to match.
        Set<String> asciiOnly = ExtensionNormalizer.normalizeSet(getAsciiOnlyExtensions().get());
        Set<String> utf8Exempt = ExtensionNormalizer.normalizeSet(getUtf8ExemptExtensions().get());

        List<String> files = listFiles(projectDir, mode, matcher);

        ReportAccumulator report = checkFiles(
                projectDir, files, policyByExtension, asciiOnly, utf8Exempt,
                getMaxFileSize().get(), getMaxViolationsPerFile().get());

        writeReportAndHandleFailure(projectDir, mode, catalog, report);
    }

    /** Load the language catalog (built-ins + DSL overrides). */
    private LanguageCatalog loadCatalog() {
        // An absent custom-language map is treated as empty.
        Map<String, File> customLanguages = getCustomLanguages().getOrElse(Collections.emptyMap());
        try {
            return LanguageCatalog.load(customLanguages);
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw new GradleException("languageCheck: invalid languages configuration: " + e.getMessage(), e);
        }
    }

    /** Build the exclusion matcher from the DSL pattern properties. */
    private ExclusionMatcher buildExclusionMatcher() {
        return new ExclusionMatcher(
                getExcludedFiles().get(),
                getExcludedDirs().get(),
                getExcludedExtensions().get());
    }

    /** Resolve the per-extension character policies from catalog, DSL bindings, and formatting set. */
    private Map<String, CharPolicy> buildPolicies(LanguageCatalog catalog) {
        return PolicyFactory.build(
                catalog,
                getExtensionLanguages().get(),
                ExtensionNormalizer.normalizeSet(getFormattingExtensions().get()));
    }

    /** List the project files to check, sorted for deterministic reporting. */
    private List<String> listFiles(File projectDir, ScanMode mode, ExclusionMatcher matcher) {
        List<String> files = FileScanner.list(
                projectDir, mode, matcher, getGitTimeoutSeconds().get());
        // Sorts in place, so FileScanner.list must return a mutable list. The sort fixes report
        // order across runs.
        Collections.sort(files);
        return files;
    }

    /**
     * Checks each listed file against its extension's policy and collects violations. Files with
     * unmapped extensions are not checked.
     */
    private ReportAccumulator checkFiles(
            File projectDir,
            List<String> files,
            Map<String, CharPolicy> policyByExtension,
            Set<String> asciiOnly,
            Set<String> utf8Exempt,
            long maxFileSize,
            int maxSamples) {
        CharacterChecker checker = new CharacterChecker();
        ReportAccumulator report = new ReportAccumulator();
        for (String rel : files) {
            String ext = ExclusionMatcher.extensionOf(rel);
            // Ascii-only extensions use the ASCII-only policy; other files use
            // their declared language policy. A file with neither an ascii- nor
            // a language-mapped extension is skipped.
            CharPolicy policy;
            // ascii-only is tested first, so it wins when an extension also has a language policy.
            if (asciiOnly.contains(ext)) {
                policy = CharPolicy.asciiOnly();
            } else if (policyByExtension.containsKey(ext)) {
                policy = policyByExtension.get(ext);
            } else {
                continue;
            }
            try {
                FileChecker.checkFile(
                        projectDir, rel, policy,
                        utf8Exempt.contains(ext),
                        maxFileSize, maxSamples, checker, report);
            } catch (IOException e) {
                // A single unreadable file aborts the task before any report is written.
                throw new GradleException("Failed to read " + new File(projectDir, rel) + ": " + e.getMessage(), e);
            }
        }
        return report;
    }

    private void writeReportAndHandleFailure(
            File projectDir, ScanMode mode, LanguageCatalog catalog, ReportAccumulator report) {
        File reportFile = getReportFile().get().getAsFile();
        // The report is written before the failure check, so it exists even when the build fails.
        ReportWriter.write(reportFile, mode, projectDir, report);

        int total = report.totalViolations();
        getLogger().lifecycle("languageCheck: " + (total == 0 ? "PASS" : "FAIL")
                + " (" + catalog.codes().size() + " languages, "
                + catalog.formatting().length + " formatting; "
                + report.checkedFiles() + " file(s) checked, "
                + total + " violation(s); report: " + reportFile + ")");

        // With failOnViolation false, violations are only logged as FAIL and the build continues.
        if (getFailOnViolation().get() && total > 0) {
            throw new GradleException("languageCheck found " + total
                    + " violations; see " + reportFile);
        }
    }

    /** Fail fast on inconsistent configuration values. */
    private void validateConfig() {
        long maxFileSize = getMaxFileSize().get();
        // Zero is accepted for both limits; only negatives are rejected.
        if (maxFileSize < 0L) {
            throw new GradleException("languageCheck: maxFileSize must be >= 0, got " + maxFileSize);
        }
        int maxSamples = getMaxViolationsPerFile().get();
        if (maxSamples < 0) {
            throw new GradleException("languageCheck: maxViolationsPerFile must be >= 0, got " + maxSamples);
        }
    }
}
