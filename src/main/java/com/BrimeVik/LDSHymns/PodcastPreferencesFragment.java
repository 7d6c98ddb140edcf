/*
 * Shows the podcast preferences from an XML resource and keeps each list preference's summary
 * equal to its selected entry. The play-mode summary is set on resume, and while the fragment is
 * resumed a shared-preference listener updates summaries after each change.
 */
package com.BrimeVik.LDSHymns;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
        playModePreference = (ListPreference) findPreference(PodcastPreferences.PREFS_DEFAULT_PLAY_MODE);
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set directly because changes made while paused were not heard; getEntry must return a
        // value here, so the list needs a selected entry.
        playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The key may belong to a preference not on this screen; findPreference then returns null
        // and nothing changes.
        Preference preference = findPreference(key);
        if (preference != null) {
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                preference.setSummary(listPreference.getEntry());
            }
        }
    }
}
