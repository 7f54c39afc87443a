package io.github.brarebex.languagecheck.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lazy catalogue of built-in + optional custom language definitions.  Stores
 * <i>file pointers</i> and parses <i>on demand</i> via {@link #language(String)}
 * — no language is parsed until someone needs it.  When the caller doesn't
 * supply any custom map, every language is read straight from the JAR via
 * {@code getResourceAsStream}.  When a caller passes a custom map (code →
 * {@link File}), that single code's file is read from disk instead of the JAR.
 * <p>
 * <b>Thread-safety:</b> multiple threads may request different languages
 * simultaneously.  Results are memoised in a
 * {@link ConcurrentHashMap}; on a cache miss, two threads may occasionally
 * parse the same code in parallel, in which case the first successful parse
 * wins and the other thread's result is discarded.  Parsing is deterministic
 * and side-effect free, so that race is benign.
 * <p>
 * Plus a separate sorted code-point array for <i>formatting</i> code points,
 * read from {@code /languages/formatting.json}.
 * <p>
 * Built-in language definitions live as JSON resources at
 * {@code /languages/<code>.json}.  Custom path support lets library callers
 * point a code at a file on disk — when supplied,
 * <b>only that file</b> is read; the built-in JAR resource is used otherwise.
 *
 * @see UnicodeRange
 * @see Language
 */
public final class LanguageCatalog {

    /** Resource path prefix for built-in languages. */
    static final String RESOURCE_PREFIX = "/languages/";

    /** The 18 built-in language codes shipped in the JAR. */
    static final List<String> BUILT_IN_CODES = Collections.unmodifiableList(
            Arrays.asList("en", "zh-Hans", "es", "hi", "ar", "pt", "bn", "ru",
                          "ja", "de", "fr", "id", "ko", "it", "tr", "vi",
                          "th", "zh-Hant"));

    /** Single shared Gson — custom {@link UnicodeRange} adapter plugged in once. */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(UnicodeRange.class, new UnicodeRangeDeserializer())
            .create();

    /**
     * Iteration order is the built-in codes first, then custom codes in the caller's map order; a
     * custom code equal to a built-in one keeps the built-in position.
     */
    private final Set<String> codes;
    /** Non-null = "read this file instead of the JAR resource for this code". */
    private final Map<String, File> customFiles;
    /** Sorted (unique) formatting code points; for {@code Arrays.binarySearch}. */
    private final int[] formatting;
    /** Concurrent memoisation: code → parsed Language.  Thread-safe lazy fill. */
    private final Map<String, Language> loaded = new ConcurrentHashMap<>();

    /** Private constructor; obtained via {@link #loadDefaults()} / {@link #load(Map)}. */
    private LanguageCatalog(Set<String> codes,
                            Map<String, File> customFiles,
                            List<Integer> formatting) {
        this.codes = Collections.unmodifiableSet(new LinkedHashSet<>(codes));
        this.customFiles = Collections.unmodifiableMap(new LinkedHashMap<>(customFiles));
        // Formatting values are validated here, so a null or out-of-range entry in the resource
        // fails the whole catalog build with IllegalArgumentException.
        this.formatting = toSortedIntArray(formatting);
    }

    /**
     * Build the default catalog — every JAR resource is the source.  No file
     * I/O beyond the formatting JSON; language files are parsed lazily by
     * {@link #language(String)}.  Idempotent.
     *
     * @throws IllegalStateException if the formatting JSON is missing or
     *         cannot be read.
     * @throws IllegalArgumentException if the formatting JSON is malformed.
     */
    public static LanguageCatalog loadDefaults() {
        // Null means no custom languages, so every code reads its JAR resource.
        return load(null);
    }

    /**
     * Build a catalog where some language codes source their data from
     * external files instead of the built-in JAR resource.  Codes existing
     * only in the JAR are unaffected.  Custom codes overwrite existing
     * JAR codes if they collide.
     *
     * @param customLanguages code → file mapping; {@code nullable} (meaning
     *                        none); each file must exist and be a regular file.
     * @throws IllegalArgumentException if any code or value is null/empty,
     *         a {@link File} does not exist or is not a regular file, or the
     *         formatting JSON is malformed.
     * @throws IllegalStateException if the formatting JSON is missing or
     *         cannot be read.
     */
    public static LanguageCatalog load(Map<String, File> customLanguages) {
        Set<String> codes = new LinkedHashSet<>(BUILT_IN_CODES);
        Map<String, File> custom = new LinkedHashMap<>();

        if (customLanguages != null) {
            for (Map.Entry<String, File> entry : customLanguages.entrySet()) {
                String code = entry.getKey();
                File file = entry.getValue();
                if (code == null || code.trim().isEmpty()) {
                    throw new IllegalArgumentException("Custom language code must not be empty");
                }
                if (file == null) {
                    throw new IllegalArgumentException(
                            "Custom language file must not be null for code '" + code + "'");
                }
                // isFile() is false both for missing paths and for directories. It is checked now
                // so bad input fails at load, not on first lookup.
                if (!file.isFile()) {
                    throw new IllegalArgumentException(
                            "Custom language file does not exist or is not a regular file: "
                                    + file + " (for code '" + code + "')");
                }
                // A code that matches a built-in one is shadowed: parseFor() checks customFiles
                // first, so the JAR resource is never read for it.
                custom.put(code, file);
                codes.add(code);
            }
        }

        // Always load the formatting code-point list from a JAR resource;
        // it must always be present.
        List<Integer> formatting = loadFormatting();

        return new LanguageCatalog(codes, custom, formatting);
    }

    /**
     * Get the definition for a language, returning {@code null}
     * if the code is unknown.  Parsed lazily on first request, then memoised.
     * Thread-safe.
     */
    public Language language(String code) {
        // Only codes in the catalog reach the resource or file lookup; anything else returns null
        // without I/O.
        if (code == null || !codes.contains(code)) return null;
        Language cached = loaded.get(code);
        if (cached != null) return cached;
        // Parse failures propagate and nothing is cached, so a later call retries the parse.
        Language parsed = parseFor(code);
        // On concurrent race: first putIfAbsent wins and every caller
        // gets the winner's object.
        Language raced = loaded.putIfAbsent(code, parsed);
        return raced != null ? raced : parsed;
    }

    /** Returns an immutable view of every known code (built-in + custom). */
    public Set<String> codes() { return codes; }

    /**
     * Returns the map of loaded languages (built-in + custom).  This forces
     * <i>every</i> code in {@link #codes()} to be parsed as a side effect.
     * Prefer {@link #codes()} + {@link #language(String)} when you only need
     * a subset.
     */
    public Map<String, Language> languages() {
        // Touch every code so the consumer sees the full map.
        for (String code : codes) language(code);
        // This is the cache map itself, not a copy, and a ConcurrentHashMap does not keep codes()
        // order.
        return loaded;
    }

    /** @return defensive copy of the sorted formatting code-point array. */
    public int[] formatting() { return formatting.clone(); }

    /** Binary search — works on the internal sorted array. */
    public boolean isFormattingCodePoint(int codePoint) {
        // binarySearch needs the ascending array built by toSortedIntArray; an unsorted array
        // would give wrong answers.
        return Arrays.binarySearch(formatting, codePoint) >= 0;
    }

    // --- parsing ------------------------------------------------------------

    /**
     * Parse the language JSON for {@code code}: either the file path the
     * caller supplied (if any) or the built-in resource.
     */
    private Language parseFor(String code) {
        File file = customFiles.get(code);
        if (file != null) {
            return parseFile(file, code);
        }
        return parseBuiltIn(code);
    }

    /**
     * Read a built-in language definition from the JAR resource and parse it.
     */
    private static Language parseBuiltIn(String code) {
        String resource = RESOURCE_PREFIX + code + ".json";
        // The leading slash makes this an absolute classpath path. A missing resource yields null
        // rather than an exception, and try-with-resources accepts null.
        try (InputStream in = LanguageCatalog.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException(
                        "Built-in language resource not found: " + resource);
            }
            // Unlike custom files, built-in text is passed on without BOM stripping.
            return parseJson(readUtf8Fully(in), code, resource);
        } catch (IOException e) {
            // Read failures of built-ins become IllegalStateException, while custom-file failures
            // use IllegalArgumentException.
            throw new IllegalStateException(
                    "Failed to read built-in language " + code + ": " + e.getMessage(), e);
        }
    }

    /**
     * Read a custom-provided language JSON file and parse it.  A guard against
     * unreasonably huge files refuses input bigger than 10 MiB.
     */
    private static Language parseFile(File file, String expectedCode) {
        // This is rechecked because the file may have been removed or replaced between load() and
        // this lazy parse.
        if (!file.isFile()) {
            throw new IllegalArgumentException(
                    "Custom language file does not exist or is not a regular file: "
                            + file + " (for code '" + expectedCode + "')");
        }
        // 10 × 1024 × 1024 = 10,485,760 bytes, checked before the file is read into memory.
        final long maxFileSize = 10L * 1024L * 1024L;
        if (file.length() > maxFileSize) {
            throw new IllegalArgumentException("Custom language file too large ("
                    + file.length() + " bytes, max " + maxFileSize + "): " + file);
        }
        String json;
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            json = new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read custom language file: " + file, e);
        }
        // A UTF-8 BOM decodes to a leading U+FEFF character, which is removed before Gson sees the
        // text.
        return parseJson(stripBom(json), expectedCode, file.toString());
    }

    /**
     * Parse JSON text into a validated {@link Language}.  The JSON
     * carries {@code code}; we verify it matches the caller's expected
     * code as a defence against mislabelled resources.
     *
     * @param json        full file text.
     * @param expectedCode the code the caller looked up.
     * @param source       human-readable source for error messages
     *                     (resource path or file path).
     * @return the parsed Language.
     * @throws IllegalArgumentException on any structural problem.
     */
    private static Language parseJson(String json, String expectedCode, String source) {
        LanguageFile holder;
        try {
            holder = GSON.fromJson(json, LanguageFile.class);
        } catch (JsonSyntaxException e) {
            throw new IllegalArgumentException(
                    "Malformed language JSON in " + source + ": " + e.getMessage(), e);
        }
        // Gson returns null for empty or whitespace-only input instead of throwing.
        if (holder == null) {
            throw new IllegalArgumentException(
                    "Language file is empty or returned null: " + source);
        }
        // A missing code field gives null here, which fails the equals() check and is reported as
        // 'null'.
        String actual = holder.code();
        if (!expectedCode.equals(actual)) {
            throw new IllegalArgumentException(
                    "Language code mismatch: expected '" + expectedCode
                            + "', got '" + actual + "' (in " + source + ")");
        }
        // The name is validated inside Language.of(), not here.
        return Language.of(expectedCode, holder.name(), holder.chars());
    }

    /** Read the whole stream as UTF-8. */
    private static String readUtf8Fully(InputStream in) throws IOException {
        return new String(readAllBytes(in), StandardCharsets.UTF_8);
    }

    /** Reads the stream fully with a buffer copy loop. */
    private static byte[] readAllBytes(InputStream in) throws IOException {
        byte[] buf = new byte[8192];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n;
        // read() may return fewer bytes than the buffer holds, so only n bytes are copied each
        // time until it returns -1 at end of stream.
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Top-level wire shape of {@code languages/formatting.json}.  The private
     * field is written by Gson reflection.
     */
    static final class FormattingFile {
        /** Raw ints as JSON pushes them; deduplicated and sorted on output. */
        private List<Integer> formatting;
    }

    /**
     * Reads the formatting code-point list from the JAR. A missing resource or I/O error throws
     * IllegalStateException, and bad JSON throws IllegalArgumentException. Values are checked
     * later, in toSortedIntArray.
     */
    private static List<Integer> loadFormatting() {
        String resource = RESOURCE_PREFIX + "formatting.json";
        try (InputStream in = LanguageCatalog.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException(
                        "Built-in formatting resource not found: " + resource);
            }
            String json = readUtf8Fully(in);
            FormattingFile holder;
            try {
                holder = GSON.fromJson(json, FormattingFile.class);
            } catch (JsonSyntaxException e) {
                throw new IllegalArgumentException(
                        "Malformed formatting JSON: " + e.getMessage(), e);
            }
            // An empty file or an absent formatting key yields no formatting code points, so
            // isFormattingCodePoint() is always false.
            if (holder == null || holder.formatting == null) return Collections.emptyList();
            return holder.formatting;
        } catch (IOException e) {
            throw new IllegalStateException(
                    "Failed to read built-in formatting.json: " + e.getMessage(), e);
        }
    }

    /**
     * Validate, deduplicate and sort ascending.
     * Returns an empty array when no formatting code points are configured.
     */
    private static int[] toSortedIntArray(List<Integer> values) {
        if (values == null || values.isEmpty()) return new int[0];
        // Insertion order does not matter because the list is sorted afterwards. For example, [5,
        // 3, 5] becomes [3, 5].
        LinkedHashSet<Integer> deduped = new LinkedHashSet<>();
        for (Integer v : values) {
            if (v == null) {
                throw new IllegalArgumentException("Formatting code point must not be null");
            }
            // These are the same bounds UnicodeRange enforces: 0 to Character.MAX_CODE_POINT.
            if (v < 0 || v > Character.MAX_CODE_POINT) {
                throw new IllegalArgumentException("Formatting code point out of range: " + v);
            }
            deduped.add(v);
        }
        List<Integer> sorted = new ArrayList<>(deduped);
        Collections.sort(sorted);
        int[] result = new int[sorted.size()];
        for (int i = 0; i < sorted.size(); i++) result[i] = sorted.get(i);
        return result;
    }

    /** Strip a leading byte-order mark (U+FEFF) if present. */
    private static String stripBom(String json) {
        // The isEmpty() test keeps charAt(0) from throwing on empty text.
        if (!json.isEmpty() && json.charAt(0) == '\ufeff') {
            return json.substring(1);
        }
        return json;
    }

    /**
     * Top-level wire shape of {@code languages/<code>.json}.  All fields
     * private; Gson reflection is the only writer.
     */
    static final class LanguageFile {
        /** Language code; must equal the code the file was looked up by. */
        private String code;
        /** Human-readable name (e.g., {@code "English"}). */
        private String name;
        /** Both single-point and multi-char coverage; resolved into {@link Language#chars()}. */
        private Language.Chars chars;

        /** @return field {@code code} — see {@link #code}. */
        String code() { return code; }
        /** @return field {@code name} — see {@link #name}. */
        String name() { return name; }
        /** @return field {@code chars} — see {@link #chars}. */
        Language.Chars chars() { return chars; }
    }
}
