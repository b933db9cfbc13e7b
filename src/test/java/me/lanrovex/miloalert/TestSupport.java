package me.lanrovex.miloalert;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.preference.Preference;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the app's static state, the settings list and the players. */
class TestSupport {
    static final String DATA = "http://data-server.example:81/data/data-front.php";
    static final String SOUNDS = "http://sounds-server.example:81/data/sounds/";

    /** Common, Data and Sounds keep static state that outlives one test. */
    static void reset() {
        Common.applicationContext = null;
        Common.resources = null;
        Common.defaultSharedPreferences = null;
        Common.customSharedPreferences = null;
        Common.prefEditor = null;
        Data.availableSounds = null;
        Data.handlers.clear();
        Sounds.handlers.clear();
    }

    /** Lets time pass on the main thread, frame by frame. */
    static void idle(long millis) {
        for (long time = 0; time < millis; time += 20) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /** Has the server answer the data request with these sounds, each written by sound(). */
    static void publishData(StubServer server, int appVersion, int version, String nextArticle, String... defaults)
            throws IOException {
        server.put(DATA, ("{'data': {'appVersion': " + appVersion + ", 'version': " + version + ", 'sounds': {"
                + "'nextArticle': [" + nextArticle + "], 'default': [" + String.join(", ", defaults) + "]}}}").replace('\'', '"'));
    }

    static String sound(int id, String extension, int enabled) {
        return "{'id': " + id + ", 'name': 'Sound " + id + "', 'extension': '" + extension + "', 'enabled': " + enabled + "}";
    }

    /** Runs the main thread until the condition holds, for 20 s at the most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out");
            }
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    static ShadowAlarmManager alarms() {
        Context context = RuntimeEnvironment.getApplication();
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /** Taps the settings row of the preference with the given key. */
    static void clickPreference(Activity activity, String key) {
        clickPreference(activity.getWindow().getDecorView(), key);
    }

    /** Taps the row in the settings list that the given screen shows. */
    static void clickPreference(View screen, String key) {
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        list.performItemClick(null, position(list, key), 0);
    }

    /** The row that the settings list shows for the preference with the given key. */
    static View preferenceView(Activity activity, String key) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        return list.getAdapter().getView(position(list, key), null, list);
    }

    private static int position(ListView list, String key) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                return i;
            }
        }
        throw new AssertionError("No preference " + key);
    }

    /** The player that a class shares between its instances. */
    static MediaPlayer player(Class<?> owner) throws Exception {
        Field field = owner.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(null);
    }
}
