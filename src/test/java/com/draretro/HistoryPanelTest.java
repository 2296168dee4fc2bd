/*
 * Drives MainActivity through MainActivityTest's shared helpers, then reads the history straight
 * from the default shared preferences, where it is stored as JSON under PREVIOUS_CALCULATION, and
 * compares it with the panel's adapter and views. The tests cover storing on "=", listing and
 * restoring after a restart, deleting rows, opening and closing the panel by chevron and by fling,
 * and the theme key's relaunch carrying the calculation in intent extras.
 */
package com.draretro;

import static com.draretro.MainActivityTest.expression;
import static com.draretro.MainActivityTest.launch;
import static com.draretro.MainActivityTest.press;
import static com.draretro.MainActivityTest.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import calculator.core.HistoryEntry;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryPanelTest {

    private static HistoryEntry[] stored(MainActivity activity) {
        String json = PreferenceManager.getDefaultSharedPreferences(activity).getString("PREVIOUS_CALCULATION", "");
        // Gson reads the stored JSON array straight into HistoryEntry objects, so the test sees
        // exactly what was saved.
        return new Gson().fromJson(json, HistoryEntry[].class);
    }

    /** Two calculations, "1 + 1" then "2 + 2", stored with "=". */
    private static MainActivity withTwoCalculations() {
        MainActivity activity = launch();
        press(activity, R.id.button_one, R.id.button_add, R.id.button_one, R.id.button_equal);
        // Delete clears the "2" that "=" left in the display, so the second calculation starts
        // fresh.
        press(activity, R.id.button_delete, R.id.button_two, R.id.button_add, R.id.button_two, R.id.button_equal);
        return activity;
    }

    private static View row(MainActivity activity, int position) {
        // The row must be laid out; for a position not on screen the holder is null.
        RecyclerView.ViewHolder holder = activity.memoryList.findViewHolderForAdapterPosition(position);
        return holder.itemView;
    }

    @Test
    public void equalStoresTenNewestFirst() {
        MainActivity activity = launch();
        press(activity, R.id.button_one);
        // Each "=" stores a calculation, run i storing "(i+1) + 1". Only ten are kept, newest
        // first: "11 + 1" = 12 at index 0 and "2 + 1" at index 9, so the first, "1 + 1", was
        // dropped, and the display keeps the last result.
        for (int i = 0; i < 11; i++) {
            press(activity, R.id.button_add, R.id.button_one, R.id.button_equal);
        }
        HistoryEntry[] history = stored(activity);
        assertEquals(10, history.length);
        assertEquals("12", history[0].result);
        assertEquals("11 + 1", history[0].expression);
        assertEquals("2 + 1", history[9].expression);
        assertEquals("12", expression(activity));
    }

    @Test
    public void restartedActivityListsTheHistoryAndATapRestoresARow() {
        withTwoCalculations();
        // A second launch reads the two stored calculations; the adapter shows them plus two blank
        // rows, 4 items, and the illustration is hidden.
        MainActivity activity = launch();
        assertEquals(View.GONE, activity.illustrationView.getVisibility());
        assertEquals(4, activity.memoryAdapter.getItemCount());
        View newest = row(activity, 0);
        assertEquals("2 + 2", ((android.widget.TextView) newest.findViewById(R.id.history_expression)).getText().toString());
        // Row 2 is a blank, so its delete control is hidden.
        assertEquals(View.INVISIBLE, row(activity, 2).findViewById(R.id.history_delete).getVisibility());

        press(activity, R.id.chevron);
        // A tap on a blank row does nothing: the display stays "0".
        row(activity, 2).performClick();
        assertEquals("0", expression(activity));
        // Tapping the older entry restores both its expression and its result.
        row(activity, 1).performClick();
        assertEquals("1 + 1", expression(activity));
        assertEquals("2", result(activity));
        // The chevron must reopen the panel here, so the row tap had closed it; when open the
        // chevron is turned 180 degrees.
        press(activity, R.id.chevron);
        assertTrue(activity.memoryOpen);
        assertEquals(180f, activity.chevronView.getRotationX(), 0);
    }

    @Test
    public void deletingRowsRemovesThemFromStorageAndTheLastClosesThePanel() {
        MainActivity activity = withTwoCalculations();
        // Runs pending main-thread work so the list is laid out before rows are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        press(activity, R.id.chevron);
        row(activity, 0).findViewById(R.id.history_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting the newest row leaves one stored entry, "1 + 1", and the adapter holds it plus
        // two blanks; the panel stays open.
        assertEquals(1, stored(activity).length);
        assertEquals("1 + 1", stored(activity)[0].expression);
        assertEquals(3, activity.memoryAdapter.getItemCount());
        assertEquals(180f, activity.chevronView.getRotationX(), 0);

        row(activity, 0).findViewById(R.id.history_delete).performClick();
        // Deleting the last entry empties storage and the adapter, blanks included, shows the
        // illustration and turns the chevron back, closing the panel; the chevron then opens it
        // again.
        assertEquals(0, stored(activity).length);
        assertEquals(0, activity.memoryAdapter.getItemCount());
        assertEquals(View.VISIBLE, activity.illustrationView.getVisibility());
        assertEquals(0f, activity.chevronView.getRotationX(), 0);
        press(activity, R.id.chevron);
        assertTrue(activity.memoryOpen);
    }

    @Test
    public void chevronAndFlingsOpenAndCloseThePanel() {
        MainActivity activity = launch();
        press(activity, R.id.chevron);
        assertTrue(activity.memoryOpen);
        assertEquals(180f, activity.chevronView.getRotationX(), 0);
        press(activity, R.id.chevron);
        assertFalse(activity.memoryOpen);
        assertEquals(0f, activity.chevronView.getRotationX(), 0);

        // A downward drag of 300 px opens the panel and an upward drag of 300 px closes it.
        fling(activity, 20, 320);
        assertTrue(activity.memoryOpen);
        assertEquals(180f, activity.chevronView.getRotationX(), 0);
        fling(activity, 20, -280);
        assertFalse(activity.memoryOpen);
        assertEquals(0f, activity.chevronView.getRotationX(), 0);
    }

    /** A fling on the panel, from the free right end of its top row. */
    private static void fling(MainActivity activity, float fromY, float toY) {
        long down = SystemClock.uptimeMillis();
        // Three events 10 ms apart, all at x 300: down at fromY, a move halfway, and up at toY.
        float[] ys = {fromY, (fromY + toY) / 2, toY};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            activity.panelView.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, actions[i], 300, ys[i], 0));
        }
    }

    @Test
    public void themeKeyFlipsTheFlagAndRelaunchesWithTheCalculation() {
        MainActivity activity = launch();
        press(activity, R.id.button_six, R.id.button_divide, R.id.button_four);
        // The flag defaults to light, so the theme key stores false, and the activity finishes
        // after starting its relaunch.
        press(activity, R.id.theme_button);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("THEME_IS_LIGHT", true));
        assertTrue(activity.isFinishing());

        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        // The relaunch intent, built into a new activity, gives the dark theme, and its extras
        // bring back "6/4" and the result 1.5 with the panel closed.
        MainActivity dark = Robolectric.buildActivity(MainActivity.class, relaunch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.style.DarkTheme, dark.getThemeResId());
        assertEquals("6/4", expression(dark));
        assertEquals("1.5", result(dark));
        assertFalse(dark.memoryOpen);

        press(dark, R.id.theme_button);
        // Pressing again stores light; the test then sets CHEVRON_IS_UP itself to show that an
        // open panel is restored from that extra.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("THEME_IS_LIGHT", false));
        relaunch = shadowOf(dark).getNextStartedActivity();
        relaunch.putExtra("CHEVRON_IS_UP", true);
        MainActivity light = Robolectric.buildActivity(MainActivity.class, relaunch).setup().get();
        assertEquals(R.style.LightTheme, light.getThemeResId());
        assertTrue(light.memoryOpen);
    }
}
