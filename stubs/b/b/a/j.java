/*
 * Stand-in for Gson under its obfuscated name; hands on to com.google.gson.Gson.
 */
package b.b.a;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Type;

public final class j {
    private final Gson gson = new Gson();

    /** fromJson(String, Class): null for an empty string. */
    public <T> T b(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    /** newJsonWriter(Writer). */
    public JsonWriter e(Writer writer) throws IOException {
        return gson.newJsonWriter(writer);
    }

    /** toJson(JsonElement, JsonWriter). */
    public void f(JsonElement jsonElement, JsonWriter writer) {
        gson.toJson(jsonElement, writer);
    }

    /** toJson(Object, Type, JsonWriter). */
    public void g(Object src, Type typeOfSrc, JsonWriter writer) {
        gson.toJson(src, typeOfSrc, writer);
    }
}
