/*
 * Tests MainActivity under Robolectric through its views: keys are clicked, the main looper is
 * idled so posted work runs, and the expression, result, key states, toasts, clipboard and stored
 * preferences are read back. The static helpers launch, press, expression and result are shared
 * with HistoryPanelTest. A test launches again whenever it needs a fresh display.
 */
package com.draretro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Native graphics, so that text is measured at its real size. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void registerClickSound() {
        // Registers the key click resource with the shadow media player as 50 ms long, so
        // clickSound can be prepared and played in the tests.
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource("android.resource://com.draretro/" + R.raw.key_click),
                new ShadowMediaPlayer.MediaInfo(50, 0));
    }

    /** MainActivity as Android starts it: the launcher intent of the package. */
    static MainActivity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.draretro");
        // The check ties the tests to the manifest: the package's launcher entry must name
        // MainActivity.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Idles the main looper so work posted during creation has run before the test reads any
        // view.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Clicks the keys in turn, as a person would, and lets the posted work run. */
    static void press(MainActivity activity, int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
            // Idling after each click lets one key's posted work finish before the next key, as
            // between real presses.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String expression(MainActivity activity) {
        return activity.expressionText.getText().toString();
    }

    static String result(MainActivity activity) {
        return activity.bigText.getText().toString();
    }

    /** Once the text size animation ends, the live result lies wholly in scrollView's visible height at scroll 0. */
    static void assertResultShows(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The result's bottom edge must not pass the scroll view's height, so the result is
        // visible without scrolling.
        assertTrue(activity.bigText.getBottom() <= activity.scrollView.getHeight());
    }

    @Test
    public void startsLightWithZeroAndOperatorsDisabled() {
        MainActivity activity = launch();
        assertEquals(R.style.LightTheme, activity.getThemeResId());
        // A fresh display shows "0" and no result; with nothing stored the theme is light and the
        // action bar is hidden.
        assertEquals("0", activity.expressionText.getText().toString());
        assertEquals("", activity.bigText.getText().toString());
        assertFalse(activity.getSupportActionBar().isShowing());
        // Operators, percent, delete and "=" are off while the display is only "0"; the decimal
        // point is on.
        for (View key : new View[] {activity.addButton, activity.multiplyButton, activity.divideButton,
                activity.percentageButton, activity.deleteButton, activity.equalButton}) {
            assertFalse(key.isEnabled());
        }
        assertTrue(activity.decimalButton.isEnabled());
        assertEquals(View.VISIBLE, activity.illustrationView.getVisibility());
    }

    @Test
    public void storedDarkFlagStartsDark() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("THEME_IS_LIGHT", false).commit();
        assertEquals(R.style.DarkTheme, launch().getThemeResId());
    }

    @Test
    public void keysWriteTheExpressionAndItIsEvaluated() {
        MainActivity activity = launch();
        press(activity, R.id.button_one, R.id.button_two, R.id.button_add, R.id.button_three);
        // Keys space "+" on both sides; 12 + 3 is shown live as 15.
        assertEquals("12 + 3", expression(activity));
        assertEquals("15", result(activity));
        assertResultShows(activity);
        // Exactly one colour span overlaps the six chars of "12 + 3", and it is colorRed.
        ForegroundColorSpan[] spans = activity.expressionText.getText().getSpans(0, 6, ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(activity.getColor(R.color.colorRed), spans[0].getForegroundColor());
        assertTrue(activity.equalButton.isEnabled());

        activity = launch();
        press(activity, R.id.button_one, R.id.button_add, R.id.button_two, R.id.button_multiply, R.id.button_three);
        // "×" binds tighter than "+": 1 + 2 × 3 is 7.
        assertEquals("7", result(activity));

        activity = launch();
        press(activity, R.id.button_squareroot, R.id.button_nine);
        assertEquals("√9", expression(activity));
        assertEquals("3", result(activity));
        // A second root right after "9" gives "√9√4", read as 3 × 2 = 6.
        press(activity, R.id.button_squareroot, R.id.button_four);
        assertEquals("6", result(activity));

        activity = launch();
        // 50% is 0.5; a digit after "%" brings in " × ", so "50% × 2" is 1.
        press(activity, R.id.button_five, R.id.button_zero, R.id.button_percentage);
        assertEquals("0.5", result(activity));
        press(activity, R.id.button_two);
        assertEquals("50% × 2", expression(activity));
        assertEquals("1", result(activity));

        activity = launch();
        // A leading minus is written " − " with spaces while "/" has none; −5/2 is -2.5.
        press(activity, R.id.button_subtract, R.id.button_five, R.id.button_divide, R.id.button_two);
        assertEquals(" − 5/2", expression(activity));
        assertEquals("-2.5", result(activity));
    }

    @Test
    public void keyRulesForNewOperands() {
        MainActivity activity = launch();
        // A "0" starting a new operand is replaced by the next digit, so "0" then "9" gives "9".
        press(activity, R.id.button_five, R.id.button_add, R.id.button_zero, R.id.button_nine);
        assertEquals("5 + 9", expression(activity));
        // "−" after "×" opens a bracket; with it unclosed the result is empty and "=" is off.
        press(activity, R.id.button_multiply, R.id.button_subtract, R.id.button_three);
        assertEquals("5 + 9 × ( − 3", expression(activity));
        assertEquals("", result(activity));
        assertFalse(activity.equalButton.isEnabled());
        // A digit after ")" brings in " × ", and "." at the start of an operand becomes "0.".
        press(activity, R.id.button_close_bracket, R.id.button_two, R.id.button_add, R.id.button_decimal);
        assertEquals("5 + 9 × ( − 3) × 2 + 0.", expression(activity));
        // "(" after a number brings in " × ".
        press(activity, R.id.button_five, R.id.button_open_bracket, R.id.button_one);
        assertEquals("5 + 9 × ( − 3) × 2 + 0.5 × (1", expression(activity));
    }

    @Test
    public void keyStatesFollowTheText() {
        MainActivity activity = launch();
        press(activity, R.id.button_five, R.id.button_add);
        // After an operator, "=", "+", "%" and ")" are off; "−" stays on, since a minus may start
        // the next operand.
        assertEquals("", result(activity));
        assertFalse(activity.equalButton.isEnabled());
        assertFalse(activity.addButton.isEnabled());
        assertFalse(activity.percentageButton.isEnabled());
        assertTrue(activity.subtractButton.isEnabled());
        assertFalse(activity.closeBracketButton.isEnabled());

        press(activity, R.id.button_decimal);
        // Once "0." is written, ".", "−" and "(" are off; after a digit "+" returns, but "." stays
        // off because the number already has a point.
        assertFalse(activity.decimalButton.isEnabled());
        assertFalse(activity.subtractButton.isEnabled());
        assertFalse(activity.openBracketButton.isEnabled());
        press(activity, R.id.button_five);
        assertTrue(activity.addButton.isEnabled());
        assertFalse(activity.decimalButton.isEnabled());
        assertEquals("5.5", result(activity));
    }

    @Test
    public void largeWholeResultsUseThePowerFormAndReadBack() {
        MainActivity activity = launch();
        press(activity, R.id.button_nine, R.id.button_nine, R.id.button_nine, R.id.button_nine, R.id.button_nine,
                R.id.button_multiply, R.id.button_nine, R.id.button_nine, R.id.button_nine, R.id.button_nine,
                R.id.button_nine);
        // 99999 × 99999 = 9,999,800,001, shown as "9.9998×10^9" at text size 35, and it still fits
        // in view.
        assertEquals("9.9998×10^9", result(activity));
        assertEquals(35, activity.textSize);
        assertResultShows(activity);
        // After "=" the power form becomes the expression and is read back: 9.9998 × 10^9 / 10
        // shows as 999,980,000.
        press(activity, R.id.button_equal, R.id.button_divide, R.id.button_one, R.id.button_zero);
        assertEquals("999,980,000", result(activity));
    }

    @Test
    public void equalPutsTheGroupedResultIntoTheExpression() {
        MainActivity activity = launch();
        press(activity, R.id.button_one, R.id.button_two, R.id.button_three, R.id.button_four,
                R.id.button_multiply, R.id.button_two);
        // 1234 × 2 shows with a group separator, "2,468"; "=" copies that text, and the comma is
        // ignored when it is read again, so adding 1 gives 2,469.
        assertEquals("2,468", result(activity));
        press(activity, R.id.button_equal);
        assertEquals("2,468", expression(activity));
        press(activity, R.id.button_add, R.id.button_one);
        assertEquals("2,469", result(activity));
    }

    @Test
    public void deleteRemovesOperatorUnitsAndHintsAfterFivePresses() {
        MainActivity activity = launch();
        press(activity, R.id.button_one, R.id.button_two, R.id.button_three, R.id.button_add);
        // One delete removes the whole " + " unit, not one char.
        press(activity, R.id.button_delete);
        assertEquals("123", expression(activity));
        press(activity, R.id.button_delete, R.id.button_delete, R.id.button_delete);
        // Three more deletes take the digits, leaving "0" with delete disabled and no toast yet.
        assertEquals("0", expression(activity));
        assertFalse(activity.deleteButton.isEnabled());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // The fifth press, on the bare "0", shows the long-press hint.
        press(activity, R.id.button_delete);
        assertEquals("\uD83D\uDE09  Long press on ⌫ to clear all ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressesClearAppendZerosAndCopy() {
        MainActivity activity = launch();
        press(activity, R.id.button_two, R.id.button_add, R.id.button_three);
        // A long press on the result copies its text, "5", to the clipboard.
        activity.bigText.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("5", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A long press on "0" appends "000" to the current number and plays the click sound.
        activity.findViewById(R.id.button_zero).performLongClick();
        assertEquals("2 + 3000", expression(activity));
        assertTrue(activity.clickSound.isPlaying());
        press(activity, R.id.button_add);
        // After an operator there is no number to extend, so "000" is refused with a toast and the
        // text is unchanged.
        activity.findViewById(R.id.button_zero).performLongClick();
        assertEquals("2 + 3000 + ", expression(activity));
        assertEquals("\uD83D\uDE2C  Can't add 000 here", ShadowToast.getTextOfLatestToast());

        press(activity, R.id.button_one);
        // A long press on delete clears to "0" and stores the cleared calculation, "2 + 3000 + 1"
        // with result 3,003, as the only history entry in JSON.
        activity.deleteButton.performLongClick();
        assertEquals("0", expression(activity));
        assertEquals("", result(activity));
        assertFalse(activity.equalButton.isEnabled());
        String stored = PreferenceManager.getDefaultSharedPreferences(activity).getString("PREVIOUS_CALCULATION", "");
        assertEquals("[{\"result\":\"3,003\",\"expression\":\"2 + 3000 + 1\"}]", stored);

        // "−" on a bare "0" writes " − " and delete removes it, leaving an empty display; long
        // presses on "0" and on delete then give "0" again.
        press(activity, R.id.button_subtract, R.id.button_delete);
        assertEquals("", expression(activity));
        activity.findViewById(R.id.button_zero).performLongClick();
        activity.deleteButton.performLongClick();
        assertEquals("0", expression(activity));
    }

    @Test
    public void bracketRowScrollsToTheCloseBracketWhileOneIsOpen() {
        MainActivity activity = launch();
        press(activity, R.id.button_open_bracket, R.id.button_two);
        // With a bracket open the row scrolls right until the close bracket's right edge meets the
        // view's right edge; closing it scrolls back to 0.
        assertTrue(activity.bracketScrollView.getScrollX() > 0);
        assertEquals(activity.closeBracketButton.getRight(),
                activity.bracketScrollView.getScrollX() + activity.bracketScrollView.getWidth());
        press(activity, R.id.button_close_bracket);
        assertEquals(0, activity.bracketScrollView.getScrollX());
    }
}
