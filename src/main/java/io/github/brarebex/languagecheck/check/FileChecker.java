package io.github.brarebex.languagecheck.check;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Gradle-free helpers for validating one file's bytes: binary detection and strict UTF-8 decode,
 * plus the per-file orchestration that reads, checks and records one file.
 *
 * <p>Binary handling is portable and deterministic: a NUL byte means binary.
 */
public final class FileChecker {

    private FileChecker() {
    }

    /** True if the bytes contain a NUL — treated as binary and skipped. */
    public static boolean isBinary(byte[] bytes) {
        for (byte b : bytes) {
            if (b == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decodes the bytes to a String, or null if strict UTF-8 decoding fails on malformed or
     * unmappable input. When {@code lenient} is true, bytes are decoded as ISO-8859-1 (a 1:1
     * byte-to-char mapping) so every byte survives as a char and validation is done by the
     * character policy alone.
     */
    public static String decodeUtf8(byte[] bytes, boolean lenient) {
        if (lenient) {
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        try {
            return decoder.decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return null;
        }
    }

    /**
     * Checks one file and records the outcome into {@code report}. The file is skipped (noted,
     * not checked) when it is not a regular file, larger than {@code maxFileSize}, binary
     * (contains a NUL byte — see {@link #isBinary}), or invalid UTF-8 while not exempt.
     * Otherwise it is counted as checked and its violations (if any) recorded.
     *
     * @param projectDir  root the relative path is resolved against
     * @param rel         normalized project-relative path using {@code /} separators
     * @param maxFileSize skip files larger than this many bytes (≤ 0 = no limit)
     * @return true if the file was read and checked; false if it was skipped
     */
    public static boolean checkFile(File projectDir, String rel, CharPolicy policy,
                                    boolean utf8Exempt, long maxFileSize, int maxSamples,
                                    CharacterChecker checker, ReportAccumulator report)
            throws IOException {
        File file = new File(projectDir, rel);
        if (!file.isFile()) {
            report.skipped(rel, "file no longer exists");
            return false;
        }
        if (maxFileSize > 0 && file.length() > maxFileSize) {
            report.skipped(rel, "larger than maxFileSize (" + maxFileSize + " bytes)");
            return false;
        }
        byte[] bytes = readBounded(file, maxFileSize);
        if (bytes == null) {
            // Grew past maxFileSize while being read (or after the length check) — treat as oversize.
            report.skipped(rel, "larger than maxFileSize (" + maxFileSize + " bytes)");
            return false;
        }
        if (isBinary(bytes)) {
            report.skipped(rel, "contains NUL bytes (binary)");
            return false;
        }
        String text = decodeUtf8(bytes, utf8Exempt);
        if (text == null) {
            report.skipped(rel, "invalid UTF-8");
            return false;
        }
        CheckResult result = checker.check(text, policy, maxSamples);
        report.fileChecked(rel);
        if (!result.isClean()) {
            report.violations(rel, result);
        }
        return true;
    }

    /**
     * Reads the whole file, re-capping at {@code maxFileSize} ({@code <= 0} = no cap) so a file
     * that grew past the limit mid-run is skipped rather than loaded. Returns null when it exceeds
     * the cap.
     */
    private static byte[] readBounded(File file, long maxFileSize) throws IOException {
        long cap = maxFileSize > 0 ? maxFileSize : Long.MAX_VALUE;
        try (InputStream in = Files.newInputStream(file.toPath())) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(
                    (int) Math.min(cap, 8192));
            byte[] buf = new byte[8192];
            long total = 0;
            int n;
            while ((n = in.read(buf)) != -1) {
                total += n;
                if (total > cap) {
                    return null;
                }
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
