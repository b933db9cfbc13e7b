/*
 * Shows a scrollable list of the enabled default sounds plus one extra entry for sounds that
 * arrive later, so the user can switch each on or off. A resume after a stop starts two chained
 * asynchronous loads: a Data handler is registered and data requested, its callback registers a
 * Sounds handler and requests sounds, and that callback hides the spinner and builds the
 * RecyclerView. The loadingData and loadingSounds flags record which handler is still registered,
 * so onStop can unregister it and tear the list down; the next resume starts the chain again.
 * Checkbox taps are written straight back into the custom shared preferences.
 */
package me.lanrovex.miloalert.settings;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

import me.lanrovex.miloalert.Common;
import me.lanrovex.miloalert.Data;
import me.lanrovex.miloalert.R;
import me.lanrovex.miloalert.Sounds;

import org.json.custom.JSONArray;
import org.json.custom.JSONObject;

public class SelectCustomSoundsFragment extends Fragment {
    private ViewGroup fragmentRoot;
    private RecyclerView recyclerView;
    private View spinner;

    /**
     * Starts true so the first onResume loads; onStop sets it back to true so returning to the
     * fragment reloads.
     */
    private boolean stopped = true;
    private boolean loadingData = false;
    private boolean loadingSounds = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        fragmentRoot = (ViewGroup)inflater.inflate(R.layout.custom_sounds, container, false);
        spinner = fragmentRoot.findViewById(R.id.spinner);

        return fragmentRoot;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (stopped) {
            stopped = false;

            loadData();
        }
    }

    private Data.DataLoadedHandler dataLoadedHandler = new Data.DataLoadedHandler() {
        @Override
        public void handle(){
            loadingData = false;
            // Unregistering itself before moving on keeps a later data load from starting this
            // chain a second time.
            Data.handlers.remove(dataLoadedHandler);

            loadSounds();
        }
    };

    private void loadData() {
        // Stays true until the handler runs, telling onStop that the handler is still registered
        // and must be removed.
        loadingData = true;

        Data.handlers.add(dataLoadedHandler);
        Data.loadDataInsistingly(getActivity());
    }

    private Sounds.SoundsLoadedHandler soundsLoadedHandler = new Sounds.SoundsLoadedHandler() {
        public void handle(){
            loadingSounds = false;
            Sounds.handlers.remove(soundsLoadedHandler);

            goToList();
        }
    };

    private void loadSounds() {
        loadingSounds = true;

        Sounds.handlers.add(soundsLoadedHandler);
        Sounds.loadSoundsInsistingly(getActivity());
    }

    private void goToList() {
        spinner.setVisibility(View.GONE);

        addSoundsList();
    }

    /**
     * The list is created afresh on each completed load and added on top of the inflated layout;
     * onStop removes it and drops the reference.
     */
    private void addSoundsList(){
        recyclerView = new RecyclerView(fragmentRoot.getContext());

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        recyclerView.setLayoutParams(layoutParams);

        recyclerView.setHasFixedSize(true);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(fragmentRoot.getContext());
        recyclerView.setLayoutManager(mLayoutManager);

        Adapter adapter = new Adapter();
        recyclerView.setAdapter(adapter);

        fragmentRoot.addView(recyclerView);
    }

    @Override
    public void onStop () {
        super.onStop();

        stopped = true;

        if (loadingData) {
            loadingData = false;
            Data.handlers.remove(dataLoadedHandler);
        }


        if (loadingSounds) {
            loadingSounds = false;
            Sounds.handlers.remove(soundsLoadedHandler);
        }

        // Restores the spinner so it shows again while the next resume reloads.
        spinner.setVisibility(View.VISIBLE);

        fragmentRoot.removeView(recyclerView);
        recyclerView = null;
    }

    /**
     * Builds its rows from a snapshot of the defaultSounds preference taken when it is
     * constructed.
     */
    private static class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {
        /**
         * Holds the title text color of the first ViewHolder created, shared by every adapter
         * instance.
         */
        private static Integer defaultTextColor = null;

        ArrayList<JSONObject> dataSet;

        public Adapter() {
            // A missing preference parses as an empty array, leaving only the new-sounds entry.
            // Only entries whose enabled field is 1 are kept: stored sounds with enabled 1, 0, 1
            // give three rows, the first and third sounds followed by the new-sounds entry.
            JSONArray defaultSounds = new JSONArray(Common.customSharedPreferences.getString("defaultSounds", "[]"));
            dataSet = new ArrayList<JSONObject>();

            for (int i = 0; i < defaultSounds.length(); i++) {
                JSONObject soundDefinition = defaultSounds.getJSONObject(i);

                if (soundDefinition.getInt ("enabled") == 1)
                    dataSet.add(soundDefinition);
            }

            // Extra last entry toggling whether newly arriving sounds are enabled
            dataSet.add(
                    new JSONObject("{\"newSounds\": true, \"name\": \"New coming sounds\", \"value\": " + Common.customSharedPreferences.getBoolean("default_sounds_enabled_by_default", true) + "}"));
        }

        @Override
        public int getItemCount() {
            return dataSet.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            DefaultSoundItem v = (DefaultSoundItem)LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_sound_item, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {
            JSONObject sound = dataSet.get(i);

            // Holders are recycled, so the row and holder get the current sound on every bind; the
            // row needs it for its click handling and the holder for its checkbox listener.
            viewHolder.soundItem.sound = sound;

            // The new-sounds entry takes its state from "value" and is shown in bold; ordinary
            // sounds take theirs from "userEnabled".
            if (sound.has("newSounds")){
                viewHolder.checkBox.setChecked(sound.getBoolean("value"));
                viewHolder.title.setTypeface (null, Typeface.BOLD);
            } else {
                viewHolder.checkBox.setChecked(sound.getBoolean("userEnabled"));
                viewHolder.title.setTypeface (null, Typeface.NORMAL);
            }

            viewHolder.title.setText(sound.getString("name"));
            viewHolder.sound = sound;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public JSONObject sound;

            public DefaultSoundItem soundItem;
            public TextView title;
            public CheckBox  checkBox;

            public ViewHolder(DefaultSoundItem v) {
                super(v);

                soundItem = v;

                title = (TextView)v.findViewById(R.id.title);

                if (defaultTextColor == null) {
                    defaultTextColor = title.getCurrentTextColor();
                }

                // Storing the checkbox on the row too lets a tap on the new-sounds row forward to
                // it through performClick.
                checkBox = v.checkBox = (CheckBox)v.findViewById(R.id.checkbox);
                checkBox.setOnClickListener(checkBoxClickListener);
            }

            private View.OnClickListener checkBoxClickListener = new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if (!sound.has("newSounds")) {
                        // The in-memory object is updated first so a rebind shows the new state;
                        // the stored array is then read, changed and written back inside the lock,
                        // so the update is not interleaved with other code holding the same lock.
                        sound.put("userEnabled", checkBox.isChecked());

                        synchronized (Common.customPreferencesLock) {
                            JSONArray defaultSounds = new JSONArray(Common.customSharedPreferences.getString("defaultSounds", "[]"));

                            for (int i = 0; i < defaultSounds.length(); i++) {
                                JSONObject soundDefinition = defaultSounds.getJSONObject(i);

                                // Matched by id: the first match is updated and the loop stops;
                                // with no match the array is written back unchanged.
                                if (soundDefinition.getInt("id") == sound.getInt("id")) {
                                    soundDefinition.put("userEnabled", checkBox.isChecked());

                                    break;
                                }
                            }

                            Common.setPrefEditor();

                            Common.prefEditor.putString("defaultSounds", defaultSounds.toString());
                            Common.prefEditor.commit();
                        }
                    } else {
                        Common.setPrefEditor();

                        synchronized (Common.customPreferencesLock) {
                            // Same key the adapter reads the entry's starting value from; value is
                            // updated afterwards so a rebind matches what was stored.
                            Common.prefEditor.putBoolean ("default_sounds_enabled_by_default", checkBox.isChecked());
                            Common.prefEditor.commit();
                        }

                        sound.put("value", checkBox.isChecked());
                    }
                }
            };
        }
    }
}
