/*
 * Starts a new instance of the activity's own class, then finishes the current one, so only the
 * new instance carries the calculation on; INSTANCE can be shared because the class holds no
 * state.
 */
package calculator.core;

import android.app.Activity;
import android.content.Intent;

/**
 * Relaunches an activity, carrying the expression, result and panel state that its onCreate reads
 * back from the extras.
 */
public final class ActivityRelauncher {
    public static final ActivityRelauncher INSTANCE = new ActivityRelauncher();

    public void relaunch(Activity activity, String expression, String result, boolean chevronIsUp) {
        Intent intent = new Intent(activity, activity.getClass());
        intent.putExtra("EXPRESSION_TEXT", expression);
        intent.putExtra("RESULT", result);
        intent.putExtra("CHEVRON_IS_UP", chevronIsUp);
        activity.startActivity(intent);
        activity.finish();
    }
}
