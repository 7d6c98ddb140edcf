package com.BrimeVik.LDSHymns;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {
        // Throws until a_4 has been set, so this must run after super.onCreate.
        if (a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        final PreferenceScreen xmlRoot = a_4.a(d_3, b());
        final PreferenceManager manager = a_4;
        boolean result = false;
        // The inflated screen replaces manager.c only when it differs, calling l() on the old one
        // first; message 1 is posted only if none is pending.
        if (xmlRoot != manager.c) {
            if (manager.c != null) {
                manager.c.l();
            }
            manager.c = xmlRoot;
            result = true;
        }
        if (result && (xmlRoot != null)) {
            b = true;
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }
        // onResume dereferences this without a null check, so the screen must hold a
        // ListPreference keyed DEFAULT_PLAY_MODE.
        playModePreference = (ListPreference) b().c(PodcastPreferences.PREFS_DEFAULT_PLAY_MODE);
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            // Paired with registration in onResume, so no change callbacks arrive while the
            // fragment is paused.
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        playModePreference.a((CharSequence) playModePreference.f().toString());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Unknown keys and preferences that are not ListPreference are ignored.
        Preference preference = a(key);
        if (preference != null) {
            if (preference instanceof ListPreference) {
                ListPreference prefListValue = (ListPreference) preference;
                preference.a(prefListValue.f());
            }
        }
    }
}
