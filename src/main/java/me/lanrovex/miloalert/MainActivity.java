/*
 * Main screen. On create it sets up app-wide state and shows SettingsFragment in
 * fragments_container. It swaps in SelectCustomSoundsFragment when the settings fragment calls its
 * handler, and a back press undoes that swap first. A splash view fades out once per activity
 * instance, on its first resume.
 */
package me.lanrovex.miloalert;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import me.lanrovex.miloalert.settings.SelectCustomSoundsFragment;
import me.lanrovex.miloalert.settings.SettingsFragment;

public class MainActivity extends AppCompatActivity {

    private ViewGroup splash;
    private boolean splashHidden = false;

    SelectCustomSoundsFragment selectCustomSoundsFragment = null;

    /**
     * Fills preference defaults from R.xml.preferences without overwriting values already set,
     * then stores the application context in Common before scheduling MainService.
     */
    public static void initializeApp(Context applicationContext) {
        PreferenceManager.setDefaultValues(applicationContext, R.xml.preferences, false);
        Common.setApplicationContext(applicationContext);
        MainService.schedule();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initializeApp(getApplicationContext());

        setContentView(R.layout.activity_main);

        splash = (ViewGroup) findViewById(R.id.splash);

        addSettingsFragment();
    }

    private void addSettingsFragment() {
        SettingsFragment settingsFragment = new SettingsFragment();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragments_container, settingsFragment);
        fragmentTransaction.commit();

        settingsFragment.addSelectCustomSoundsHandler(new SettingsFragment.SelectCustomSoundHandler() {
            @Override
            public void handle() {
                goToCustomSounds();
            }
        });
    }

    /**
     * Reuses one SelectCustomSoundsFragment per activity instance and adds the swap to the back
     * stack, so onBackPressed returns to the settings fragment.
     */
    private void goToCustomSounds() {
        if (selectCustomSoundsFragment == null) {
            selectCustomSoundsFragment = new SelectCustomSoundsFragment();
        }
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.replace(R.id.fragments_container, selectCustomSoundsFragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed()
    {
        // Pops fragment swaps first; only with an empty back stack does the default back behaviour
        // run.
        if (getFragmentManager().getBackStackEntryCount()>0){
            getFragmentManager().popBackStack();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // splashHidden is set as soon as the fade is scheduled, so later resumes of this instance
        // skip it. A new instance, for example after rotation, starts with false and fades the
        // splash again.
        if (!splashHidden) {

            ObjectAnimator splashHider = ObjectAnimator.ofFloat(splash, "alpha", 0);

            // The fade to alpha 0 starts 2000 ms after resume and lasts 300 ms, so the splash is
            // gone about 2.3 seconds in.
            splashHider.setStartDelay(2000);
            splashHider.setDuration(300);

            splashHider.start();
            splashHider.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Removes the splash from the layout once it is fully transparent.
                    splash.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            splashHidden = true;
        }
    }
}
