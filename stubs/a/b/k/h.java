/*
 * Stand-in for the app-compat activity base class (AppCompatActivity's place) under its obfuscated
 * name. It rests on android.app.Activity and hands the action bar on to the platform's own.
 */
package a.b.k;

import android.app.ActionBar;
import android.app.Activity;

public class h extends Activity {

    /** The action bar (getSupportActionBar's place), or null when the theme has none. */
    public a r() {
        ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new a(actionBar);
    }

    /** Stand-in for the app-compat action bar: e() hides the platform's action bar. */
    public static final class a {
        private final ActionBar actionBar;

        a(ActionBar actionBar) {
            this.actionBar = actionBar;
        }

        public void e() {
            actionBar.hide();
        }
    }
}
