/*
 * Drives the custom-sounds screen of MainActivity against a StubServer serving the data file and
 * the sound files. The tests check the list the screen builds, what its checkboxes and rows store
 * and play, and how it spaces out load attempts. setUp clears the app's static state with reset()
 * and then publishes the data. tearDown stops the server, which also clears the proxy properties
 * so they do not reach the next test.
 */
package me.lanrovex.miloalert;

import android.app.Fragment;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.json.custom.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import me.lanrovex.miloalert.settings.DefaultSoundItem;
import me.lanrovex.miloalert.settings.SelectCustomSoundsFragment;
import me.lanrovex.miloalert.settings.SettingsFragment;
import stubs.StubServer;

import static me.lanrovex.miloalert.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomSoundsTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        reset();
        server = new StubServer();
        // The first sound (id 3) is the next-article sound and the rest are defaults. Default 4
        // has enabled 0 and gets no file, and the list below is expected to leave it out.
        publishData(server, 1, 1, sound(3, "mp3", 1), sound(1, "mp3", 1), sound(2, "ogg", 1), sound(4, "mp3", 0));
        server.put(SOUNDS + "1.mp3", "one");
        server.put(SOUNDS + "2.ogg", "two");
        server.put(SOUNDS + "3.mp3", "three");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listsAndPlaysTheDownloadedSounds() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Gives every data source a 1000 ms duration with no preparation delay, so the shadowed
        // player can play whatever file the app hands it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        clickPreference(activity, "select_custom_sounds");
        ShadowLooper.idleMainLooper();
        Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.fragments_container);
        assertTrue(fragment instanceof SelectCustomSoundsFragment);
        ViewGroup root = (ViewGroup) fragment.getView();
        // The download completes in its own time, so waitFor keeps pumping the main looper until
        // the RecyclerView is the second child and holds three rows: Sound 1, Sound 2 and the
        // next-article row.
        waitFor(() -> root.getChildCount() == 2 && ((ViewGroup) root.getChildAt(1)).getChildCount() == 3);

        RecyclerView list = (RecyclerView) root.getChildAt(1);
        assertEquals("Sound 1", title(list, 0).getText().toString());
        assertEquals("Sound 2", title(list, 1).getText().toString());
        assertEquals("New coming sounds", title(list, 2).getText().toString());
        assertEquals(Typeface.BOLD, title(list, 2).getTypeface().getStyle());
        // All three served files land under files/sounds, named id.extension, including the
        // next-article sound 3.mp3.
        for (String sound : new String[] {"1.mp3", "2.ogg", "3.mp3"}) {
            assertTrue(sound, new File(activity.getFilesDir(), "sounds/" + sound).isFile());
        }

        // Unchecking row 0 rewrites defaultSounds as JSON in default order (1, 2, 4), so index 0
        // is sound 1 and index 1 is sound 2.
        checkBox(list, 0).performClick();
        JSONArray stored = new JSONArray(Common.customSharedPreferences.getString("defaultSounds", "[]"));
        assertFalse(stored.getJSONObject(0).getBoolean("userEnabled"));
        assertTrue(stored.getJSONObject(1).getBoolean("userEnabled"));

        // The next-article row's checkbox and a tap on the row itself both toggle
        // default_sounds_enabled_by_default. Each getBoolean default is the opposite of the
        // expected value, so a missing key fails the assertion.
        checkBox(list, 2).performClick();
        assertFalse(Common.customSharedPreferences.getBoolean("default_sounds_enabled_by_default", true));
        list.getChildAt(2).performClick();
        assertTrue(Common.customSharedPreferences.getBoolean("default_sounds_enabled_by_default", false));

        // Tapping Sound 2's row plays 2.ogg through the player that DefaultSoundItem keeps in its
        // static mediaPlayer field.
        list.getChildAt(1).performClick();
        ShadowMediaPlayer player = shadowOf(player(DefaultSoundItem.class));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        Uri sound = Uri.fromFile(new File(activity.getFilesDir(), "sounds/2.ogg"));
        assertEquals(DataSource.toDataSource(activity, sound), player.getDataSource());

        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragments_container) instanceof SettingsFragment);
    }

    @Test
    public void waitsBeforeLoadingAgain() throws Exception {
        // An empty object has no data entry, so this first load fails.
        server.put(DATA, "{}");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickPreference(activity, "select_custom_sounds");
        waitFor(() -> server.requests(DATA) > 0);
        // A second later there must still be one request, so a failed load is not retried at once.
        // The later waitFor calls need a retry within their 20 s limit.
        Thread.sleep(1000);
        assertEquals(1, server.requests(DATA));

        // Sound 5 has no file yet, so its download gets a 404, and the same one-request check
        // applies to it.
        publishData(server, 1, 1, "", sound(5, "mp3", 1));
        waitFor(() -> server.requests(SOUNDS + "5.mp3") > 0);
        Thread.sleep(1000);
        assertEquals(1, server.requests(SOUNDS + "5.mp3"));

        server.put(SOUNDS + "5.mp3", "five");
        ViewGroup root = (ViewGroup) activity.getFragmentManager().findFragmentById(R.id.fragments_container).getView();
        // Two children means the list replaced the loading state once 5.mp3 could be fetched.
        waitFor(() -> root.getChildCount() == 2);
    }

    /**
     * Recreating the activity while the sounds screen is open rebuilds its fragments from saved
     * state. The restored settings screen is then tapped, and the same fragment must stay on top,
     * with no exception.
     */
    @Test
    public void restoredSettingsIgnoreTheSoundsTapWithoutAHandler() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        clickPreference(controller.get(), "select_custom_sounds");
        ShadowLooper.idleMainLooper();
        MainActivity activity = controller.recreate().get();
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();

        Fragment top = activity.getFragmentManager().findFragmentById(R.id.fragments_container);
        // Clicks through the fragment's own view so the list searched is the restored settings
        // list.
        clickPreference(top.getView(), "select_custom_sounds");
        ShadowLooper.idleMainLooper();
        assertSame(top, activity.getFragmentManager().findFragmentById(R.id.fragments_container));
    }

    private static TextView title(RecyclerView list, int row) {
        // getChildAt counts laid-out rows only, so the row must be on screen.
        return (TextView) list.getChildAt(row).findViewById(R.id.title);
    }

    private static CheckBox checkBox(RecyclerView list, int row) {
        return (CheckBox) list.getChildAt(row).findViewById(R.id.checkbox);
    }
}
