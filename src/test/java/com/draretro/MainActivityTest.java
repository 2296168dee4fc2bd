package com.draretro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void registerClickSound() {
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource("android.resource://com.draretro/" + R.raw.key_click),
                new ShadowMediaPlayer.MediaInfo(50, 0));
    }

    /** MainActivity as Android starts it: the launcher intent of the package. */
    static MainActivity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.draretro");
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void startsLightWithZeroAndOperatorsDisabled() {
        MainActivity activity = launch();
        assertEquals(R.style.LightTheme, activity.getThemeResId());
        assertEquals("0", activity.expressionText.getText().toString());
        assertEquals("", activity.bigText.getText().toString());
        assertFalse(activity.getActionBar().isShowing());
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
}
