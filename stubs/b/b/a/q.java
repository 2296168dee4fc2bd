/*
 * Stand-in for Gson's JSON null under its obfuscated name: a is com.google.gson.JsonNull.INSTANCE.
 */
package b.b.a;

import com.google.gson.JsonNull;

public final class q {
    public static final JsonNull a = JsonNull.INSTANCE;
}
