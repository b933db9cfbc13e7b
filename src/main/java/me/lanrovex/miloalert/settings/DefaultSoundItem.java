/*
 * A list row for one sound held as a JSON object: tapping the row toggles its checkbox for the
 * special "newSounds" entry, and otherwise plays that sound's file from the app's files directory.
 * The checkBox and sound fields are assigned from outside after inflation. Every instance shares
 * one static MediaPlayer, so starting one sound resets whatever another row was playing.
 */
package me.lanrovex.miloalert.settings;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.io.File;

import org.json.custom.JSONObject;

public class DefaultSoundItem extends LinearLayout {
    private static MediaPlayer mediaPlayer = null;
    public CheckBox checkBox;
    public JSONObject sound;

    public DefaultSoundItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        construct();
    }

    public DefaultSoundItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        construct();
    }

    public DefaultSoundItem(Context context) {
        super (context);
        construct();
    }

    private void construct() {
        if (mediaPlayer == null)
            mediaPlayer = new MediaPlayer();

        final DefaultSoundItem  instance = this;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on sound having been assigned before the first tap; the adapter assigns
                // it on every bind.
                if (instance.sound.has("newSounds")) {
                    instance.checkBox.performClick();

                } else {
                    try {
                        mediaPlayer.reset();
                        // Path example: id 7 with extension "mp3" plays files/sounds/7.mp3. Any
                        // failure here, such as a missing file, is swallowed and nothing plays.
                        mediaPlayer.setDataSource(instance.getContext(), Uri.fromFile(new File(getContext().getFilesDir(),
                                "sounds/" + instance.sound.getInt("id") + "." + instance.sound.getString("extension"))));
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                    }
                    catch (Exception ex){}
                }
            }
        });
    }
}
