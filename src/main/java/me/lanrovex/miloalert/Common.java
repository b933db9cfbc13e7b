/*
 * Holds process-wide Android handles as static fields, each filled lazily by its setter and kept
 * once set, so later calls do nothing. setApplicationContext must run before the other setters,
 * because they all read applicationContext. setPrefEditor fills customSharedPreferences first, so
 * its editor always writes to that file.
 */
package me.lanrovex.miloalert;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

public class Common {

    public static final boolean DEV_MODE = false;

    public static Context applicationContext = null;

    public static Resources resources = null;

    public static SharedPreferences defaultSharedPreferences = null;
    public static SharedPreferences customSharedPreferences = null;
    public static SharedPreferences.Editor prefEditor = null;
    /**
     * Monitor that Data.loadData holds while it reads customSharedPreferences and writes through
     * prefEditor.
     */
    public static final Object customPreferencesLock = new Object();

    public static void setApplicationContext(Context context) {
        if (applicationContext == null) {
            applicationContext = context;
        }
    }

    public static void setResources() {
        if (resources == null) {
            resources = applicationContext.getResources();
        }
    }

    public static void setDefaultSharedPreferences() {
        if (defaultSharedPreferences == null) {
            defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        }
    }

    public static void setCustomSharedPreferences() {
        if (customSharedPreferences == null) {
            // The file name comes from the preference_file_key string resource, and the file is
            // opened private to the app.
            customSharedPreferences = applicationContext.getSharedPreferences(
                    applicationContext.getResources().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        }
    }

    public static void setPrefEditor() {
        setCustomSharedPreferences();
        if (prefEditor == null) {
            prefEditor = customSharedPreferences.edit();
        }
    }


}
