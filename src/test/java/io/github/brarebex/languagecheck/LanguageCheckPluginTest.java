/*
 * Drives the plugin end to end. Each test writes files and a build.gradle into a temporary
 * directory, builds and evaluates the project with ProjectBuilder, runs the languageCheck task's
 * actions directly and reads back the report file they wrote. Configuration is passed as the body
 * of a languageCheck block, and all() switches the scan from the git default to walking every
 * file. Failures surface as a GradleException thrown from an action, so for those the message is
 * asserted instead of a report.
 */
package io.github.brarebex.languagecheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.brarebex.languagecheck.scan.ScanMode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test per job: the plugin applied by id from a build.gradle, the project evaluated and the
 * {@code languageCheck} task's actions run, as Gradle joins them.
 */
class LanguageCheckPluginTest {

    /**
     * JUnit gives each test a fresh directory, so build.gradle, written files and any git
     * repository never carry over between tests.
     */
    @TempDir
    File dir;

    @Test
    void applyRegistersExtensionWithDefaultsAndTaskThatCheckRuns() throws IOException {
        // Applying base provides the check task that languageCheck is expected to be wired into.
        Project project = evaluate("apply plugin: 'base'\n");
        LanguageCheckExtension extension = project.getExtensions().getByType(LanguageCheckExtension.class);
        assertEquals(ScanMode.GIT, extension.getScanMode().get());
        assertTrue(extension.getExcludedDirs().get().contains("build/"));
        assertEquals(10, extension.getMaxViolationsPerFile().get());
        Task task = project.getTasks().getByName("languageCheck");
        assertEquals("verification", task.getGroup());
        Task check = project.getTasks().getByName("check");
        // The link is found through check's task dependencies, so languageCheck runs whenever
        // check does.
        assertTrue(check.getTaskDependencies().getDependencies(check).contains(task));
    }

    @Test
    void gitScanChecksTrackedAndUntrackedFilesButNotIgnoredOnes() throws Exception {
        // Before git init the directory is not a repository, so the default git scan fails instead
        // of walking the files.
        assertTrue(assertThrows(GradleException.class, () -> run("setExtensions(['md'], ['de'])\n"))
                .getMessage().contains("not a git repository"));
        git("init", "-q");
        write("Grüße.md", "Привет\n");
        write("new.md", "Ж\n");
        // Only Grüße.md is staged; new.md is untracked but not ignored, while ignored.md is
        // untracked and listed in .gitignore.
        write("ignored.md", "Ж\n");
        write(".gitignore", "ignored.md\n");
        git("add", "Grüße.md");
        // The six Cyrillic letters of Привет are the 6 violations, and the non-ASCII file name
        // must appear in the report as written.
        String report = run("setExtensions(['md'], ['de'])\nfailOnViolation = false\n");
        assertTrue(report.contains("Grüße.md (6 violations)"), report);
        assertTrue(report.contains("new.md (1 violation)"), report);
        assertFalse(report.contains("ignored.md"), report);
    }

    @Test
    void allScanWalksNestedDirsAndLeavesOutExcludedOnes() throws IOException {
        // deep.md sits two directories down, build/out.md falls under the default excluded build/
        // dir, and a/skip.md is excluded through a path written with a leading ./.
        write("a/b/deep.md", "Ж\n");
        write("build/out.md", "Ж\n");
        write("a/skip.md", "Ж\n");
        String report = run(all() + "excludedFiles.add('./a/skip.md')\nsetExtensions(['md'], ['en'])\n"
                + "failOnViolation = false\n");
        assertTrue(report.contains("a/b/deep.md (1 violation)"), report);
        assertFalse(report.contains("out.md"), report);
        assertFalse(report.contains("skip.md"), report);
    }

    @Test
    void extensionsBindToLanguagesFormattingAndAscii() throws IOException {
        write("a.MD", "Straße — gut\n");
        write("b.txt", "Straße — gut\n");
        write("c.cfg", "Straße\n");
        write("d.xyz", "Ж\n");
        // a.MD is bound through '.md' and gets formatting, so its em dash and ß are both allowed
        // and it does not appear. b.txt uses de without formatting, so only U+2014 is reported.
        // c.cfg is ascii, so ß at U+00DF is refused. d.xyz has no binding and is not checked,
        // which leaves 3 files.
        String report = run(all() + "setExtensions(['.md'], ['de', 'FORMATTING'])\n"
                + "setExtensions(['txt'], ['de'])\nsetExtensions(['cfg'], ['ascii'])\nfailOnViolation = false\n");
        assertTrue(report.contains("Checked: 3 file(s)"), report);
        assertFalse(report.contains("a.MD"), report);
        assertTrue(report.contains("b.txt (1 violation)\n  U+2014"), report);
        assertTrue(report.contains("c.cfg (1 violation)\n  U+00DF"), report);
        // An unknown code fails the build, and the message lists the unknown codes followed by the
        // available ones.
        String message = assertThrows(GradleException.class,
                () -> run(all() + "setExtensions(['md'], ['de', 'xx'])\n")).getMessage();
        assertTrue(message.contains("unknown language codes in setExtensions mapping: [xx]; available: [en, zh-Hans"),
                message);
    }

    @Test
    void customLanguageAddsACodeAndReplacesABuiltInOne() throws IOException {
        // 1024 to 1279 is 0x400 to 0x4FF, the Cyrillic block, so this replacement de allows Привет
        // but no longer ß.
        write("lang/de.json", "{\"code\": \"de\", \"name\": \"Cyrillic German\","
                + " \"chars\": {\"ranges\": [{\"start\": 1024, \"end\": 1279}]}}");
        // 254 is 0xFE, þ; b.txt's only violation is ß, so þ passes under the new code.
        write("lang/xx.json", "{\"code\": \"xx\", \"name\": \"Only Thorn\", \"chars\": {\"points\": [254]}}");
        write("a.md", "Привет ß\n");
        write("b.txt", "þ ß\n");
        // One custom language is added through addCustomLanguage and the other by putting it
        // straight into the customLanguages map.
        String report = run(all() + "addCustomLanguage('de', file('lang/de.json'))\n"
                + "customLanguages.put('xx', file('lang/xx.json'))\n"
                + "setExtensions(['md'], ['de'])\nsetExtensions(['txt'], ['xx'])\nfailOnViolation = false\n");
        assertTrue(report.contains("a.md (1 violation)\n  U+00DF"), report);
        assertTrue(report.contains("b.txt (1 violation)\n  U+00DF"), report);
        // A missing custom file is reported as an invalid languages configuration, carrying the
        // catalog's own message.
        assertTrue(assertThrows(GradleException.class,
                () -> run(all() + "addCustomLanguage('xx', file('lang/none.json'))\n")).getMessage()
                .contains("invalid languages configuration: Custom language file does not exist"));
    }

    @Test
    void eachFileIsCheckedWithCappedSamplesOrSkippedWithAReason() throws IOException {
        write("a.md", "Жa\nЖЖ\nЖ\n");
        // A lone 0xDF byte starts a two-byte UTF-8 sequence that has no continuation byte, so b.md
        // cannot be decoded.
        Files.write(new File(dir, "b.md").toPath(), new byte[] {'S', (byte) 0xDF});
        // c.lat holds the same bytes, but lat is listed in utf8ExemptExtensions, and the file
        // never appears in the report.
        Files.write(new File(dir, "c.lat").toPath(), new byte[] {'S', (byte) 0xDF});
        write("d.md", "ok\0\n");
        // 101 NUL chars turned into 'x' give 101 bytes, one over maxFileSize = 100.
        write("e.md", new String(new char[101]).replace('\0', 'x'));
        String report = run(all() + "setExtensions(['md', 'lat'], ['de'])\nutf8ExemptExtensions = ['lat']\n"
                + "maxViolationsPerFile = 2\nmaxFileSize = 100L\nfailOnViolation = false\n");
        // Of the five data files, b.md, d.md and e.md are skipped with a reason, which leaves a.md
        // and c.lat as the 2 checked.
        assertTrue(report.contains("Checked: 2 file(s)"), report);
        assertTrue(report.contains("a.md (4 violations)\n  U+0416 'Ж' (line 1)\n  U+0416 'Ж' (line 2)\n"
                + "  ... and 2 more\n"), report);
        assertTrue(report.contains("b.md: invalid UTF-8"), report);
        assertFalse(report.contains("c.lat"), report);
        assertTrue(report.contains("d.md: contains NUL bytes (binary)"), report);
        assertTrue(report.contains("e.md: larger than maxFileSize (100 bytes)"), report);
    }

    @Test
    void violationsFailTheBuildUnlessFailOnViolationIsFalse() throws IOException {
        write("a.md", "Ж\n");
        // With failOnViolation left at its default, the single violation fails the build and the
        // message points to the report.
        String message = assertThrows(GradleException.class,
                () -> run(all() + "setExtensions(['md'], ['en'])\n")).getMessage();
        assertTrue(message.startsWith("languageCheck found 1 violations; see "), message);
        // reportFile moves the report, and run() reads the path back from the task's reportFile
        // property, so the new file is the one read.
        String report = run(all() + "setExtensions(['md'], ['en'])\nfailOnViolation = false\n"
                + "reportFile = file('out/r.txt')\n");
        assertTrue(new File(dir, "out/r.txt").isFile());
        assertTrue(report.contains("Violations: 1"), report);
        // A negative cap is rejected, with the value quoted in the message.
        assertTrue(assertThrows(GradleException.class, () -> run(all() + "maxViolationsPerFile = -1\n"))
                .getMessage().contains("maxViolationsPerFile must be >= 0, got -1"));
    }

    /**
     * Prepended to each block that must not depend on a git repository.
     */
    private static String all() {
        return "scanMode = io.github.brarebex.languagecheck.scan.ScanMode.ALL\n";
    }

    /** Writes a build.gradle that applies the plugin by id, builds the project and evaluates it. */
    private Project evaluate(String buildScript) throws IOException {
        // The plugin line always comes first, so every script runs with the plugin already
        // applied.
        write("build.gradle", "apply plugin: 'io.github.brarebex.languagecheck'\n" + buildScript);
        // Evaluation runs build.gradle, so the extension values and the task it configures exist
        // only after this call.
        Project project = ProjectBuilder.builder().withProjectDir(dir).build();
        ((ProjectInternal) project).evaluate();
        return project;
    }

    /** Runs the task with the given {@code languageCheck { }} block; returns the report file's text. */
    private String run(String block) throws IOException {
        LanguageCheckTask task = (LanguageCheckTask) evaluate("languageCheck {\n" + block + "}\n")
                .getTasks().getByName("languageCheck");
        // Only the task's own actions run, in their list order. An exception from an action
        // reaches the test directly, which assertThrows relies on.
        task.getActions().forEach(action -> action.execute(task));
        // The report is read as UTF-8, so non-ASCII file names and characters compare as written.
        return new String(Files.readAllBytes(task.getReportFile().get().getAsFile().toPath()),
                StandardCharsets.UTF_8);
    }

    private void write(String rel, String text) throws IOException {
        File file = new File(dir, rel);
        // Parent directories are created so that rel can name nested paths such as a/b/deep.md.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private void git(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "git";
        System.arraycopy(args, 0, command, 1, args.length);
        // inheritIO sends git's output to the test log, and a nonzero exit fails the test at once.
        assertEquals(0, new ProcessBuilder(command).directory(dir).inheritIO().start().waitFor());
    }
}
