/*
 * Runs MainService as its alarm would and checks the notifications it posts for author pages
 * served by StubServer. page() builds those pages as HTML article lists, newest first. The first
 * run on a page only records its newest post id. A later run notifies once for each newer post,
 * and the notification sound depends on the sound settings.
 */
package me.lanrovex.miloalert;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;

import stubs.StubServer;

import static me.lanrovex.miloalert.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        reset();
        server = new StubServer();
        // Sound 3 is the next-article sound and sound 1 the only default; both files are served.
        publishData(server, 1, 1, sound(3, "mp3", 1), sound(1, "mp3", 1));
        server.put(SOUNDS + "1.mp3", "one");
        server.put(SOUNDS + "3.mp3", "three");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void notifiesOfNewArticles() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Turning on the custom next-article sound and subscribing schedules the alarm. Its saved
        // intent then starts the service exactly as the alarm would.
        clickPreference(activity, "milo_custom_next_article_sound");
        clickPreference(activity, "milo_subscribed");
        Intent alarm = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
        String milo = Data.URLS.get(Data.MILO_ID);

        server.put(milo, page(10));
        // First run on post 10: the id is stored and nothing is notified.
        Robolectric.buildIntentService(MainService.class, alarm).create().handleIntent();
        assertEquals("10", Common.customSharedPreferences.getString("milo_lastPostId", null));
        assertEquals(0, notifications().size());

        // Posts 12 and 11 are newer than the stored 10, so two notifications are posted, each
        // under its post id.
        server.put(milo, page(12, 11, 10));
        Robolectric.buildIntentService(MainService.class, alarm).create().handleIntent();
        assertEquals(2, notifications().size());
        Notification newest = notifications().getNotification(12);
        assertEquals("New article from Milo!", newest.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Article 12", newest.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The relative link /articles/12/ comes out resolved to a full address on the author's
        // site.
        assertEquals(Uri.parse("http://www.breitbart.com/articles/12/"), shadowOf(newest.contentIntent).getSavedIntent().getData());
        // The newest post sounds the next-article file 3.mp3, and the older one the default 1.mp3.
        assertEquals(Uri.fromFile(new File(context.getFilesDir(), "sounds/3.mp3")), newest.sound);
        assertEquals(Uri.fromFile(new File(context.getFilesDir(), "sounds/1.mp3")), notifications().getNotification(11).sound);
        assertEquals("12", Common.customSharedPreferences.getString("milo_lastPostId", null));
    }

    @Test
    public void allumSoundsTheBundledSoundWhileItsSettingIsOn() throws Exception {
        // Writes the subscription and the bundled-sound choice straight into the default
        // preferences, so no settings screen is needed.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("allum_subscribed", true).putBoolean("allum_sound_0", true).commit();
        String allum = Data.URLS.get(Data.ALLUM_ID);
        Intent intent = new Intent(context, MainService.class);

        server.put(allum, page(20));
        Robolectric.buildIntentService(MainService.class, intent).create().handleIntent();
        server.put(allum, page(21, 20));
        Robolectric.buildIntentService(MainService.class, intent).create().handleIntent();
        // The bundled sound is played as an android.resource URI built from the package name and
        // its raw id.
        Uri bundled = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.allum_0_shitlords);
        assertEquals(bundled, notifications().getNotification(21).sound);

        // With allum_custom_sound off, no sound URI is set and the system default sound flag is
        // used instead.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("allum_custom_sound", false).commit();
        server.put(allum, page(22, 21, 20));
        Robolectric.buildIntentService(MainService.class, intent).create().handleIntent();
        Notification plain = notifications().getNotification(22);
        assertNull(plain.sound);
        assertEquals(Notification.DEFAULT_SOUND, plain.defaults & Notification.DEFAULT_SOUND);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** An author's page listing these posts, the newest first. */
    private static String page(int... ids) {
        // Each article carries its post id in its id and class, a title, an excerpt and a relative
        // link, all numbered by that id.
        StringBuilder page = new StringBuilder("<html><body><div class=\"article-list\">");
        for (int id : ids) {
            page.append("<article id=\"post-").append(id).append("\" class=\"post post-").append(id).append("\">")
                    .append("<h2 class=\"title\">Article ").append(id).append("</h2>")
                    .append("<div class=\"excerpt\">Excerpt ").append(id).append("</div>")
                    .append("<a href=\"/articles/").append(id).append("/\">Read</a></article>");
        }
        return page.append("</div></body></html>").toString();
    }
}
