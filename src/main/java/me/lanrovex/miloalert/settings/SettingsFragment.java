/*
 * Settings screen built from the preferences XML resource. A click on the select_custom_sounds
 * entry is passed to the single handler set through addSelectCustomSoundsHandler. While the
 * fragment is resumed, a shared-preference listener reacts to changes: subscription keys
 * reschedule MainService and per-sound keys update sound availability in Data. The list view also
 * gets padding scaled to screen density.
 */
package me.lanrovex.miloalert.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import me.lanrovex.miloalert.Data;
import me.lanrovex.miloalert.MainService;
import me.lanrovex.miloalert.R;

public class SettingsFragment extends PreferenceFragment{
    public Preference selectCustomSoundsPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        selectCustomSoundsPreference = this.findPreference("select_custom_sounds");
        selectCustomSoundsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (selectCustomSoundHandler != null) {
                    selectCustomSoundHandler.handle();
                }

                // Returning true marks the click as handled.
                return true;
            }
        });
    }

    private SharedPreferences.OnSharedPreferenceChangeListener changeListener= new SharedPreferences.OnSharedPreferenceChangeListener(){
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){
            if (key.equals ("allum_subscribed") || key.equals ("milo_subscribed") || key.equals ("milo_subscribed"))
                MainService.schedule();

            else if (key.contains("_sound_")) {
                // Keys take the form sourceId_sound_index: "milo_sound_3" gives source "milo" and
                // index 3, and the key's new boolean value is passed to Data with them.
                String[] keyParts = key.split("_sound_");

                String sourceId = keyParts[0];
                int index = Integer.valueOf (keyParts[1]);

                Data.parseAvailableSounds();
                Data.setSoundAvailability(sourceId, index, sharedPreferences.getBoolean(key, false));
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Registered only between onResume and onPause, so preference changes made while this
        // screen is not in the foreground are not handled here.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(changeListener);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(changeListener);

        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        if (v != null) {
            DisplayMetrics metrics = this.getResources().getDisplayMetrics();
            ListView lv = (ListView) v.findViewById(android.R.id.list);
            // Values are in dp and converted by density: at 2.0 the sides get 24 px, the top 40 px
            // and the bottom 80 px.
            lv.setPadding(Math.round(12 * metrics.density), Math.round(20 * metrics.density), Math.round(12 * metrics.density),
                    Math.round(40 * metrics.density));
        }

        return v;
    }

    /**
     * Only one handler is kept; each call to addSelectCustomSoundsHandler replaces the previous
     * one, and clicks do nothing while it is null.
     */
    private SelectCustomSoundHandler selectCustomSoundHandler = null;

    public interface SelectCustomSoundHandler {
        public void handle();
    }

    public void addSelectCustomSoundsHandler(SelectCustomSoundHandler handler) {
        this.selectCustomSoundHandler = handler;
    }
}
