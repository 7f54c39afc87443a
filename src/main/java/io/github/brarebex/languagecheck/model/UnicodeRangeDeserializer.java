package io.github.brarebex.languagecheck.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

/**
 * Gson adapter for {@link UnicodeRange}.  Accepts two JSON shapes:
 * <ul>
 *   <li>{@code {"start": N, "end": M}} — standard object form.</li>
 *   <li>{@code {"start": N}} — shorthand (start-only).  Treated as a
 *       single-code-point range (start == end).</li>
 * </ul>
 * Bare-integer input is <i>not</i> supported here; single code points are
 * represented as a separate {@code "points"} field on
 * {@link Language.Chars}.
 * <p>
 * Registered on the shared {@code Gson} instance in
 * {@link LanguageCatalog}.
 */
public final class UnicodeRangeDeserializer implements JsonDeserializer<UnicodeRange> {

    @Override
    public UnicodeRange deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        try {
            JsonObject obj = json.getAsJsonObject();  // throws if not an object
            if (!obj.has("start")) {
                throw new IllegalArgumentException(
                        "Range missing required field 'start': " + obj);
            }
            int start = obj.get("start").getAsInt();
            int end = obj.has("end") ? obj.get("end").getAsInt() : start;
            return new UnicodeRange(start, end);
        } catch (IllegalArgumentException e) {
            // already informative — let it propagate as-is
            throw e;
        } catch (Exception e) {
            // Unexpected: re-throw with context for diagnosability
            throw new IllegalArgumentException(
                    "Invalid UnicodeRange element: " + json + " - " + e.getMessage(), e);
        }
    }
}
