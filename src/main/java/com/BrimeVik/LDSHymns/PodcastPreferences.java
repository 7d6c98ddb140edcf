/*
 * Hosts the podcast settings screen: onCreate puts a PodcastPreferencesFragment in the content
 * container and sets up the toolbar with an up arrow, while the static getDefaultPlayMode lets
 * other code read the chosen play mode from the default shared preferences.
 */
package com.BrimeVik.LDSHymns;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    // Preference keys
    static final String PREFS_DEFAULT_PLAY_MODE = "DEFAULT_PLAY_MODE";

    public static PlayerType getDefaultPlayMode(Context context) {
        PlayerType result = PlayerType.STREAM;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            // Falls back to STREAM when nothing is stored; the stored text must be a PlayerType
            // name, or valueOf throws IllegalArgumentException.
            String playerType = preferences.getString(PREFS_DEFAULT_PLAY_MODE, PlayerType.STREAM.name());
            result = PlayerType.valueOf(playerType);
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow finishes this activity rather than navigating to a parent.
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // AppLifecycle is notified after the superclass stop, each time this screen stops being
        // visible.
        AppLifecycle.onActivityStop(PodcastPreferences.this);
    }
}
