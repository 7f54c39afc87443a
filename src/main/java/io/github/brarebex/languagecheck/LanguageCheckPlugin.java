package io.github.brarebex.languagecheck;

import io.github.brarebex.languagecheck.scan.GitFileLister;
import io.github.brarebex.languagecheck.scan.ScanMode;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.plugins.BasePlugin;
import org.gradle.api.tasks.TaskProvider;

/**
 * Entry point. Registers the {@code languageCheck} DSL extension, registers
 * the {@link LanguageCheckTask} with values from the DSL, and attaches it to
 * {@code check} when the base plugin is applied.
 */
public class LanguageCheckPlugin implements Plugin<Project> {

    /** Apply the plugin: register DSL, register task, wire to {@code check}. */
    @Override
    public void apply(Project project) {
        // The DSL block and the task share the name languageCheck, and the check wiring below
        // refers to the task by that name.
        LanguageCheckExtension extension = project.getExtensions()
                .create("languageCheck", LanguageCheckExtension.class);

        configureDefaults(project, extension);

        // Properties are wired as providers, not values, so settings a build script makes after
        // apply still reach the task.
        TaskProvider<LanguageCheckTask> taskProvider = project.getTasks().register("languageCheck",
                LanguageCheckTask.class,
                t -> {
                    t.getScanMode().set(extension.getScanMode());
                    t.getExcludedFiles().set(extension.getExcludedFiles());
                    t.getExcludedDirs().set(extension.getExcludedDirs());
                    t.getExcludedExtensions().set(extension.getExcludedExtensions());
                    t.getUtf8ExemptExtensions().set(extension.getUtf8ExemptExtensions());
                    t.getMaxFileSize().set(extension.getMaxFileSize());
                    t.getMaxViolationsPerFile().set(extension.getMaxViolationsPerFile());
                    t.getFailOnViolation().set(extension.getFailOnViolation());
                    t.getCustomLanguages().set(extension.getCustomLanguages());
                    // The project directory is captured here so the task action need not touch the
                    // Project object.
                    t.getProjectDirectory().set(project.getLayout().getProjectDirectory());
                    t.getGitTimeoutSeconds().set(extension.getGitTimeoutSeconds());
                    t.getReportFile().set(extension.getReportFile());
                });

        // Resolve the DSL's declared extension-to-language map after the user
        // script ran, then push the resolved set into the task.
        project.afterEvaluate(p -> taskProvider.configure(t -> {
            // These three are plain collections filled by setExtensions, not providers, so they
            // are copied only once the script has run. setExtensions calls made after evaluation
            // are not seen by the task.
            t.getExtensionLanguages().set(extension.declaredLanguages());
            t.getFormattingExtensions().set(extension.declaredFormatting());
            t.getAsciiOnlyExtensions().set(extension.declaredAsciiOnly());
        }));

        // Run as part of `check` when the base plugin is applied.
        project.getPlugins().withType(
                BasePlugin.class,
                basePlugin -> project.getTasks().named("check")
                        .configure(c -> c.dependsOn("languageCheck")));
    }

    /** Set defaults on the extension; user scripts override them. */
    private static void configureDefaults(Project project, LanguageCheckExtension extension) {
        extension.getScanMode().convention(ScanMode.GIT);
        extension.getExcludedFiles().convention(setOf(
                "gradlew", "gradlew.bat",
                "gradle/wrapper/gradle-wrapper.jar"));
        extension.getExcludedDirs().convention(setOf(
                "build/", ".gradle/", ".idea/", ".kotlin/",
                "plans/", ".plans/", ".tmp/", ".agents/", ".git/", "out/",
                "userHome/"));
        extension.getExcludedExtensions().convention(Collections.emptySet());
        // Extension-to-language mapping is empty by default; users declare it via
        // extension.setExtensions([...], [...]).
        extension.getCustomLanguages().convention(Collections.emptyMap());
        // 1_048_576 bytes is 1 MiB (1024 * 1024).
        extension.getMaxFileSize().convention(1_048_576L);
        extension.getMaxViolationsPerFile().convention(10);
        extension.getFailOnViolation().convention(true);
        extension.getGitTimeoutSeconds().convention(GitFileLister.DEFAULT_TIMEOUT_SECONDS);
        extension.getReportFile().convention(
                project.getLayout().getBuildDirectory().file("reports/languageCheck/report.txt"));
    }

    /**
     * Convention sets are immutable, and their iteration order is unspecified.
     */
    private static Set<String> setOf(String... values) {
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(values)));
    }
}
