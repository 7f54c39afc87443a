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

/** Each reason a file is skipped. */
class FileCheckerTest {

    @TempDir
    File dir;

    private final ReportAccumulator report = new ReportAccumulator();

    @Test
    void skipsMissingOversizeBinaryAndInvalidUtf8FilesWithAReason() throws IOException {
        // 5 bytes is one over the limit of 4 used below.
        write("big.txt", new byte[] {'1', '2', '3', '4', '5'});
        write("nul.txt", new byte[] {'a', 0, 'b'});
        // 0xC3 starts a two-byte sequence that never ends.
        write("bad.txt", new byte[] {'a', (byte) 0xC3});
        // A missing file returns false and is noted, not thrown.
        assertFalse(check("gone.txt", 4));
        assertFalse(check("big.txt", 4));
        // A limit of 0 means no limit, so the same 5-byte file is checked.
        assertTrue(check("big.txt", 0));
        assertFalse(check("nul.txt", 0));
        assertFalse(check("bad.txt", 0));
        // Notes are kept in call order.
        assertEquals(Arrays.asList(
                "gone.txt: file no longer exists",
                "big.txt: larger than maxFileSize (4 bytes)",
                "nul.txt: contains NUL bytes (binary)",
                "bad.txt: invalid UTF-8"), report.skippedNotes());
        // Only the unlimited big.txt counts as checked. Skipped files do not.
        assertEquals(1, report.checkedFiles());
    }

    private boolean check(String rel, long maxFileSize) throws IOException {
        return FileChecker.checkFile(dir, rel, CharPolicy.asciiOnly(), false, maxFileSize, 10,
                new CharacterChecker(), report);
    }

    private void write(String rel, byte[] bytes) throws IOException {
        Files.write(new File(dir, rel).toPath(), bytes);
    }
}
