package io.github.brarebex.languagecheck.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each reason a file is skipped, and the byte-for-byte read of exempt files. */
class FileCheckerTest {

    @TempDir
    File dir;

    private final ReportAccumulator report = new ReportAccumulator();

    @Test
    void skipsMissingOversizeBinaryAndInvalidUtf8FilesWithAReason() throws IOException {
        write("big.txt", new byte[] {'1', '2', '3', '4', '5'});
        write("nul.txt", new byte[] {'a', 0, 'b'});
        write("bad.txt", new byte[] {'a', (byte) 0xC3});
        assertFalse(check("gone.txt", false, 4));
        assertFalse(check("big.txt", false, 4));
        assertTrue(check("big.txt", false, 0));
        assertFalse(check("nul.txt", false, 0));
        assertFalse(check("bad.txt", false, 0));
        assertEquals(Arrays.asList(
                "gone.txt: file no longer exists",
                "big.txt: larger than maxFileSize (4 bytes)",
                "nul.txt: contains NUL bytes (binary)",
                "bad.txt: invalid UTF-8"), report.skippedNotes());
        assertEquals(1, report.checkedFiles());
    }

    @Test
    void exemptFilesAreReadByteForByteAndChecked() throws IOException {
        write("latin.txt", new byte[] {'a', (byte) 0xC3, '\n', (byte) 0xE9});
        assertTrue(check("latin.txt", true, 0));
        assertEquals(Arrays.asList("latin.txt (2 violations)", "  U+00C3 'Ã' (line 1)", "  U+00E9 'é' (line 2)"),
                Arrays.asList(report.violationBlocks().get(0).split("\n")));
        assertEquals(2, report.totalViolations());
    }

    private boolean check(String rel, boolean utf8Exempt, long maxFileSize) throws IOException {
        return FileChecker.checkFile(dir, rel, CharPolicy.asciiOnly(), utf8Exempt, maxFileSize, 10,
                new CharacterChecker(), report);
    }

    private void write(String rel, byte[] bytes) throws IOException {
        Files.write(new File(dir, rel).toPath(), bytes);
    }
}
