/*
 * Keeps static per-source tables of display names, notification icons, pages and bundled sounds,
 * and syncs sound settings from a remote JSON service into custom shared preferences.
 * loadDataInsistingly runs loadData on a background thread until the handlers list is empty, and
 * posts every registered DataLoadedHandler to the UI thread after each successful load. loadData
 * stores data only when the app is new enough for it and the remote version is newer than the
 * stored dataVersion, and it carries the user's enabled flags over to the new default sounds.
 * parseAvailableSounds separately builds availableSounds from boolean preferences, and
 * setSoundAvailability then edits that table in place.
 */
package me.lanrovex.miloalert;

import android.app.Activity;
import android.content.pm.PackageInfo;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.custom.JSONArray;
import org.json.custom.JSONObject;
import org.json.custom.JSONTokener;

public class Data {

    /**
     * Source ids key every map below, and SOURCES lists them in MILO_ID, ALLUM_ID order.
     */
    public static final String MILO_ID = "milo";
    public static final String ALLUM_ID = "allum";

    public static final String[] SOURCES = {MILO_ID, ALLUM_ID};

    public static final HashMap<String, String> NAMES = new HashMap<>();

    static {
        NAMES.put(MILO_ID, "Milo");
        NAMES.put(ALLUM_ID, "Allum");
    }

    public static final HashMap<String, Integer> LARGE_ICONS = new HashMap<>();

    static {
        LARGE_ICONS.put(MILO_ID, R.drawable.notification_milo);
        LARGE_ICONS.put(ALLUM_ID, R.drawable.notification_allum);
    }

    public static final HashMap<String, String> URLS = new HashMap<>();

    static {
        URLS.put(MILO_ID, "http://www.breitbart.com/author/milo-yiannopoulos/");
        URLS.put(ALLUM_ID, "http://www.breitbart.com/author/allum-bokhari/");
    }

    /**
     * Per-source lists of raw sound resources; a sound's index in its list is the i used in its
     * preference key and in setSoundAvailability.
     */
    public static final HashMap<String, ArrayList<Integer>> CUSTOM_SOUNDS = new HashMap<>();

    static {
        ArrayList<Integer> milosSounds = new ArrayList<>();
        milosSounds.add(R.raw.allum_0_shitlords);
        ArrayList<Integer> allumsSounds = new ArrayList<>();
        allumsSounds.add(R.raw.allum_0_shitlords);

        CUSTOM_SOUNDS.put(MILO_ID, milosSounds);
        CUSTOM_SOUNDS.put(ALLUM_ID, allumsSounds);
    }

    /**
     * Null until parseAvailableSounds runs; after that it holds, per source, the subset of
     * CUSTOM_SOUNDS whose preference is on.
     */
    public static HashMap<String, ArrayList<Integer>> availableSounds = null;
    private static final Object availableSoundsLock = new Object();

    /**
     * Builds availableSounds only once. For each source key other than MILO_ID it reads the
     * boolean default preference named source plus _sound_ plus the index, false when unset, and
     * keeps the sounds that are switched on. For example, ALLUM_ID with allum_sound_0 true yields
     * a list holding its first sound. Common.defaultSharedPreferences must already be set, because
     * it is both read and locked here.
     */
    public static void parseAvailableSounds() {
        synchronized (availableSoundsLock) {
            if (Data.availableSounds == null) {
                Data.availableSounds = new HashMap<>();
                for (String author : CUSTOM_SOUNDS.keySet()) {
                    if (author != MILO_ID) {
                        ArrayList<Integer> authorSounds = CUSTOM_SOUNDS.get(author);
                        ArrayList<Integer> authorAvailableSounds = new ArrayList<>();
                        synchronized (Common.defaultSharedPreferences) {
                            for (int i = 0; i < authorSounds.size(); i++) {
                                if (Common.defaultSharedPreferences.getBoolean(author + "_sound_" + i, false)) {
                                    authorAvailableSounds.add(authorSounds.get(i));
                                }
                            }
                        }
                        availableSounds.put(author, authorAvailableSounds);
                    }
                }
            }
        }
    }

    /**
     * Adds or removes sound i of sourceId in availableSounds, skipping a duplicate add or the
     * removal of an absent sound. parseAvailableSounds must have run and created a list for
     * sourceId, and it creates none for MILO_ID. Because mSound is an Integer, remove takes the
     * object overload and deletes that resource value, not the element at index i.
     */
    public static void setSoundAvailability(String sourceId, int i, boolean available) {
        Integer mSound = CUSTOM_SOUNDS.get(sourceId).get(i);
        ArrayList<Integer> sourcesAvailableSounds = Data.availableSounds.get(sourceId);
        if (available) {
            if (sourcesAvailableSounds.indexOf(mSound) == -1) {
                sourcesAvailableSounds.add(mSound);
            }
        } else {
            if (sourcesAvailableSounds.indexOf(mSound) != -1) {
                sourcesAvailableSounds.remove(mSound);
            }
        }
    }

    public static interface DataLoadedHandler {
        public void handle();
    }

    /**
     * Callers register here to be told of each load. loadDataInsistingly keeps looping while this
     * list is non-empty, so a handler must be removed for the thread to stop.
     */
    public static ArrayList<DataLoadedHandler> handlers = new ArrayList<>();

    public static final Object dataLock = new Object();
    public static final Object dataLoadLock = new Object();

    /**
     * Each pass calls loadData. On success the handlers run on the activity's UI thread over a
     * copy of the list, so a handler can remove itself while the loop goes on. Any exception is
     * printed and the thread sleeps 3 seconds before the next try, so an unreachable server means
     * one attempt every 3 seconds.
     */
    public static void loadDataInsistingly(final Activity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (Data.handlers.size() > 0) {
                    try {
                        Data.loadData();
                        if (Data.handlers.size() > 0) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    for (DataLoadedHandler handler : new ArrayList<>(Data.handlers)) {
                                        handler.handle();
                                    }
                                }
                            });
                        }
                    } catch (Exception error) {
                        error.printStackTrace();
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {}
                    }
                }
            }
        }).start();
    }

    static void loadData() throws Exception {
        // Serializes whole loads so two threads never fetch and merge at once; the locks are taken
        // in the order dataLoadLock, dataLock, customPreferencesLock.
        synchronized (Data.dataLoadLock) {

            URL serviceURL = new URL("http://data-server.example:81/data/data-front.php");
            HttpURLConnection connection = (HttpURLConnection) serviceURL.openConnection();

            connection.setUseCaches(false);

            connection.connect();

            // Only 200 and 201 are parsed. Any other code disconnects and throws, which
            // loadDataInsistingly turns into a 3 second wait.
            switch (connection.getResponseCode()) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                    InputStream inputStream = connection.getInputStream();
                    JSONObject json;
                    try {
                        // The stream is closed in finally even when parsing throws.
                        json = new JSONObject(new JSONTokener(new InputStreamReader(inputStream)));
                    } finally {
                        inputStream.close();
                    }
                    JSONObject data = json.getJSONObject("data");

                    // appVersion is the lowest versionCode the data accepts. For example, data
                    // with appVersion 7 is skipped by an install at versionCode 6 and stored by
                    // one at versionCode 7.
                    int dataAppVersion = data.getInt("appVersion");

                    PackageInfo pinfo = Common.applicationContext.getPackageManager().getPackageInfo(Common.applicationContext.getPackageName(), 0);

                    // Data that requires a newer app version is ignored
                    if (pinfo.versionCode >= dataAppVersion) {
                        Common.setPrefEditor();

                        synchronized (Data.dataLock) {
                            synchronized (Common.customPreferencesLock) {
                                // A stored dataVersion of -1 means nothing was ever saved, so any
                                // remote version above it, such as 0 or 3, counts as new. An equal
                                // or lower version leaves the preferences untouched.
                                int dataVersion = Common.customSharedPreferences.getInt("dataVersion", -1);
                                int remoteDataVersion = data.getInt("version");

                                boolean firstDataEver = dataVersion == -1;

                                if (remoteDataVersion > dataVersion) {
                                    JSONObject sounds = data.getJSONObject("sounds");

                                    // Picks the first nextArticle entry whose enabled is 1; if
                                    // there is none, nextSound stays null.
                                    JSONArray nextSounds = sounds.getJSONArray("nextArticle");
                                    JSONObject nextSound = null;
                                    for (int i = 0; i < nextSounds.length(); i++) {
                                        JSONObject thisSound = nextSounds.getJSONObject(i);
                                        if (thisSound.getInt("enabled") == 1) {
                                            nextSound = thisSound;
                                            break;
                                        }
                                    }

                                    JSONArray defaultSounds = sounds.getJSONArray("default");

                                    // Sets userEnabled for every default sound on first data, and
                                    // later for sounds not found enabled in the previous list;
                                    // true when unset.
                                    boolean defaultSoundsEnabledByDefault = Common.customSharedPreferences.getBoolean("default_sounds_enabled_by_default", true);

                                    if (firstDataEver) {
                                        for (int i = 0; i < defaultSounds.length(); i++) {
                                            JSONObject defaultSound = defaultSounds.getJSONObject(i);
                                            defaultSound.put("userEnabled", defaultSoundsEnabledByDefault);
                                        }
                                    } else {
                                        JSONArray previousDefaultSounds = new JSONArray(Common.customSharedPreferences.getString("defaultSounds", "[]"));

                                        // Keep the user's choice for sounds that were already known and enabled
                                        for (int i = 0; i < defaultSounds.length(); i++) {
                                            JSONObject defaultSound = defaultSounds.getJSONObject(i);
                                            int soundId = defaultSound.getInt("id");
                                            JSONObject previousDefaultSound;
                                            boolean found = false;
                                            boolean userEnabled = false;
                                            // A previous entry counts only when it has the same id
                                            // and enabled 1. Example: new id 4, stored before with
                                            // enabled 1 and userEnabled false, stays false. Id 4
                                            // stored with enabled 0, or a new id 9, gets
                                            // defaultSoundsEnabledByDefault.
                                            for (int j = 0; j < previousDefaultSounds.length(); j++) {
                                                previousDefaultSound = previousDefaultSounds.getJSONObject(j);
                                                if (previousDefaultSound.getInt("id") == soundId
                                                        && previousDefaultSound.getInt("enabled") == 1) {
                                                    found = true;
                                                    userEnabled = previousDefaultSound.getBoolean("userEnabled");
                                                    break;
                                                }
                                            }
                                            if (found) {
                                                defaultSound.put("userEnabled", userEnabled);
                                            } else {
                                                defaultSound.put("userEnabled", defaultSoundsEnabledByDefault);
                                            }
                                        }
                                    }

                                    if (nextSound != null) {
                                        // The whole JSON object is stored as a string. When no
                                        // entry is enabled, only the flag is cleared and any older
                                        // nextArticleSound string stays stored.
                                        Common.prefEditor.putString("nextArticleSound", nextSound.toString());
                                        Common.prefEditor.putBoolean("nextArticleSound_Available", true);
                                    } else {
                                        Common.prefEditor.putBoolean("nextArticleSound_Available", false);
                                    }

                                    Common.prefEditor.putString("defaultSounds", defaultSounds.toString());

                                    // allSoundsLoaded is reset to false on every new version.
                                    // dataVersion is written in the same commit as the sounds, so
                                    // they are saved together.
                                    Common.prefEditor.putBoolean("allSoundsLoaded", false);
                                    Common.prefEditor.putInt("dataVersion", remoteDataVersion);
                                    Common.prefEditor.commit();
                                }
                            }
                        }
                    }
                    break;
                default:
                    connection.disconnect();
                    throw (new Exception("Response code other than 200 or 201"));
            }
        }
    }
}
