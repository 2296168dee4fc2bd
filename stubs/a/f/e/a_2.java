/*
 * Stand-in for androidx.core's ContextCompat under its obfuscated name; hands on to the real one.
 */
package a.f.e;

import android.content.Context;

import androidx.core.content.ContextCompat;

public final class a_2 {

    /** ContextCompat.getColor: the colour of the given resource id in the context's theme. */
    public static int a(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }
}
