package com.blogspot.bridano.fakecallerid;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.smartools.fakecallerid.R;

/**
 * Settings of the call screen, kept in the default SharedPreferences that scheduleAlarm reads.
 * The audio and the photo are picked with ACTION_GET_CONTENT and stored as URIs.
 */
public class ConfigCallSettingsActivity extends PreferenceActivity {

    /** Keys of the picked files; the index is the request code. */
    private static final String[] PICKED_KEYS = {"pref_key_set_audio_call", "pref_key_set_custom_photo"};

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        pickOnClick(0, "audio/*");
        pickOnClick(1, "image/*");
    }

    @SuppressWarnings("deprecation")
    private void pickOnClick(final int requestCode, final String type) {
        findPreference(PICKED_KEYS[requestCode]).setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType(type);
                        startActivityForResult(intent, requestCode);
                        return true;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString(PICKED_KEYS[requestCode], data.getData().toString()).commit();
        }
    }
}
