/*
 * Checkbox preference for one bundled sound: tapping the row plays the sound, and only a tap on
 * the checkbox itself toggles the stored value. The key, in the form sourceId_sound_index, picks
 * the sound resource from Data.CUSTOM_SOUNDS when the preference is constructed. Every instance
 * shares one static MediaPlayer, so a new tap resets any sound already playing.
 */
package me.lanrovex.miloalert.settings;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

import me.lanrovex.miloalert.Data;

public class SoundPreference extends CheckBoxPreference {
    private static MediaPlayer mediaPlayer = null;
    private Uri soundUri;

    public SoundPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        construct();
    }

    public SoundPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        construct();
    }

    public SoundPreference(Context context) {
        super(context);
        construct();
    }

    private void construct() {
        if (mediaPlayer == null)
            mediaPlayer = new MediaPlayer();

        String[] keyParts = getKey().split("_sound_");

        String sourceId = keyParts[0];
        int index = Integer.valueOf (keyParts[1]);

        // For key "milo_sound_2", the entry at index 2 under "milo" is appended to an
        // android.resource URI of this package.
        soundUri = Uri.parse("android.resource://" + getContext().getPackageName() + "/" + Data.CUSTOM_SOUNDS.get(sourceId).get(index));
    }

    @Override
    protected void onClick() {
        try {
            mediaPlayer.reset();

            mediaPlayer.setDataSource(getContext(), soundUri);
            mediaPlayer.prepare();

            mediaPlayer.start();
        }
        catch (Exception ex){}
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        CheckBox checkBox = (CheckBox)view.findViewById(android.R.id.checkbox);

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundPreference preference = SoundPreference.this;
                boolean newValue = !preference.isChecked();

                // The change listener may reject the new value; only when it accepts is the
                // checked state set and stored.
                if (preference.callChangeListener(newValue))
                    preference.setChecked(newValue);
            }
        });
    }
}
