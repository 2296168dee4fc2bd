/*
 * Stand-in for Gson's unchecked I/O exception (JsonIOException, which is final) under its
 * obfuscated name; like it, a com.google.gson.JsonParseException.
 */
package b.b.a;

import com.google.gson.JsonParseException;

public class p extends JsonParseException {

    public p(Throwable cause) {
        super(cause);
    }
}
