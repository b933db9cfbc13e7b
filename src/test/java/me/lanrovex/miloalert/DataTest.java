/*
 * Calls Data.loadData and Sounds.loadSounds directly, outside any activity, and checks what they
 * leave in the custom preferences and in files/sounds. setUp installs the application context and
 * custom preferences that both loaders read. Each test republishes data step by step, so each step
 * depends on what the previous one stored.
 */
package me.lanrovex.miloalert;

import android.content.SharedPreferences;

import org.json.custom.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import stubs.StubServer;

import static me.lanrovex.miloalert.TestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
    private StubServer server;
    private SharedPreferences data;

    @Before
    public void setUp() throws Exception {
        reset();
        server = new StubServer();
        Common.setApplicationContext(RuntimeEnvironment.getApplication());
        Common.setCustomSharedPreferences();
        data = Common.customSharedPreferences;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void dataRefreshRules() throws Exception {
        // Nothing is published yet, so the server answers 404 and loadData throws.
        assertThrows(Exception.class, Data::loadData);

        // Data for appVersion 2 is not taken: dataVersion stays unset and reads as the default -1.
        publishData(server, 2, 1, sound(3, "mp3", 1), sound(1, "mp3", 1));
        Data.loadData();
        assertEquals(-1, data.getInt("dataVersion", -1));

        publishData(server, 1, 1, sound(3, "mp3", 1), sound(1, "mp3", 1));
        Data.loadData();
        assertEquals(1, data.getInt("dataVersion", -1));
        // Next-article sound 3 has enabled 1, so it is marked available.
        assertTrue(data.getBoolean("nextArticleSound_Available", false));
        assertTrue(new JSONArray(data.getString("defaultSounds", "[]")).getJSONObject(0).getBoolean("userEnabled"));

        String choices = "[{'id': 1, 'enabled': 1, 'userEnabled': true}, {'id': 2, 'enabled': 0, 'userEnabled': true}]";
        data.edit().putString("defaultSounds", choices.replace('\'', '"'))
                .putBoolean("default_sounds_enabled_by_default", false).commit();
        // Same version 1 with other sounds: the stored list keeps its two entries, so
        // unchanged-version data is not applied.
        publishData(server, 1, 1, "", sound(7, "mp3", 1));
        Data.loadData();
        assertEquals(2, new JSONArray(data.getString("defaultSounds", "[]")).length());

        // Version 2 disables next-article sound 3 and lists defaults 1, 2 and 7. Sound 1 keeps its
        // stored true. Sound 2, stored with enabled 0, and the new sound 7 both come out false,
        // the value default_sounds_enabled_by_default holds.
        publishData(server, 1, 2, sound(3, "mp3", 0), sound(1, "mp3", 1), sound(2, "mp3", 1), sound(7, "mp3", 1));
        Data.loadData();
        assertEquals(2, data.getInt("dataVersion", -1));
        assertFalse(data.getBoolean("nextArticleSound_Available", true));
        JSONArray sounds = new JSONArray(data.getString("defaultSounds", "[]"));
        assertTrue(sounds.getJSONObject(0).getBoolean("userEnabled"));
        assertFalse(sounds.getJSONObject(1).getBoolean("userEnabled"));
        assertFalse(sounds.getJSONObject(2).getBoolean("userEnabled"));
    }

    @Test
    public void soundDownloadRules() throws Exception {
        publishData(server, 1, 1, sound(3, "mp3", 1), sound(1, "mp3", 1), sound(2, "ogg", 1), sound(4, "mp3", 0));
        server.put(SOUNDS + "1.mp3", "one");
        server.put(SOUNDS + "3.mp3", "three");
        server.put(SOUNDS + "4.mp3", "four");
        Data.loadData();
        Sounds.loadSounds();
        // The next-article sound comes first, then defaults in order. Sound 2 gets a 404 and
        // disabled sound 4 is skipped although its file is served.
        assertEquals("3,1", data.getString("loadedSounds", ""));
        assertFalse(soundFile("4.mp3").exists());
        assertFalse(data.getBoolean("allSoundsLoaded", true));

        server.put(SOUNDS + "2.ogg", "two");
        // 1.mp3 is already loaded, so it is not fetched again and keeps "one".
        server.put(SOUNDS + "1.mp3", "changed");
        Sounds.loadSounds();
        assertEquals("3,1,2", data.getString("loadedSounds", ""));
        assertEquals("one", new String(Files.readAllBytes(soundFile("1.mp3").toPath())));
        assertTrue(data.getBoolean("allSoundsLoaded", false));

        // Version 2 drops the next-article sound: 3.mp3 is deleted and loadedSounds shrinks to
        // 1,2.
        publishData(server, 1, 2, "", sound(1, "mp3", 1), sound(2, "ogg", 1));
        Data.loadData();
        Sounds.loadSounds();
        assertEquals("1,2", data.getString("loadedSounds", ""));
        assertFalse(soundFile("3.mp3").exists());
        assertTrue(soundFile("1.mp3").exists());
        assertTrue(data.getBoolean("allSoundsLoaded", false));
    }

    private static File soundFile(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "sounds/" + name);
    }
}
