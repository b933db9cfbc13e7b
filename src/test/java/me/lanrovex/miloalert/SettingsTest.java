/*
 * Checks MainActivity's settings screen: the splash that covers it, and how author subscriptions
 * schedule or cancel the repeating MainService alarm. It also checks the bundled sound
 * preference's checkbox and preview. Only reset() runs before each test.
 */
package me.lanrovex.miloalert;

import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Collections;

import me.lanrovex.miloalert.settings.SettingsFragment;
import me.lanrovex.miloalert.settings.SoundPreference;

import static me.lanrovex.miloalert.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        reset();
    }

    @Test
    public void opensTheSettingsUnderTheSplash() {
        // With the Choreographer paused, animation frames run only as idle() advances the main
        // looper in 20 ms steps.
        ShadowChoreographer.setPaused(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragments_container) instanceof SettingsFragment);
        View splash = activity.findViewById(R.id.splash);
        // At 1800 ms the splash is still fully opaque, and by 2500 ms it is gone. No alarm exists
        // without a subscription.
        idle(1800);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(1, splash.getAlpha(), 0);
        idle(700);
        assertEquals(View.GONE, splash.getVisibility());
        assertNull(alarms().getNextScheduledAlarm());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void subscribingSchedulesTheCheck() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The interval is stored as a string of minutes: 7 gives 7 × 60000 = 420000 ms.
        Common.defaultSharedPreferences.edit().putString("service_interval_minutes", "7").commit();

        clickPreference(activity, "milo_subscribed");
        ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(7 * 60000L, alarm.getIntervalMs());
        assertEquals(MainService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Milo on, allum on, milo off: the alarm stays while either author is subscribed. Turning
        // allum off, the last one, cancels it.
        clickPreference(activity, "allum_subscribed");
        clickPreference(activity, "milo_subscribed");
        assertNotNull(alarms().getNextScheduledAlarm());
        clickPreference(activity, "allum_subscribed");
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void bundledSoundIsToggledAndPlayed() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        // preferenceView builds the row from the adapter. Checking adds the bundled resource id to
        // Data.availableSounds for allum, and unchecking empties that list.
        CheckBox checkBox = (CheckBox) preferenceView(activity, "allum_sound_0").findViewById(android.R.id.checkbox);
        checkBox.performClick();
        assertEquals(Collections.singletonList(R.raw.allum_0_shitlords), Data.availableSounds.get(Data.ALLUM_ID));
        checkBox.performClick();
        assertEquals(Collections.emptyList(), Data.availableSounds.get(Data.ALLUM_ID));

        // Tapping the row previews the sound through the static mediaPlayer of SoundPreference.
        clickPreference(activity, "allum_sound_0");
        ShadowMediaPlayer player = shadowOf(player(SoundPreference.class));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        Uri sound = Uri.parse("android.resource://me.lanrovex.miloalert/" + R.raw.allum_0_shitlords);
        assertEquals(DataSource.toDataSource(activity, sound), player.getDataSource());
    }
}
