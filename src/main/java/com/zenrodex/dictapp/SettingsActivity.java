/*
 * Shows the settings screen: onCreate puts a SettingsFragment in place of the activity's content
 * view, and the fragment builds its switches from R.xml.preferences, which saves their values in
 * the default SharedPreferences.
 */
package com.zenrodex.dictapp;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

public class SettingsActivity extends AppCompatActivity {

  public static class SettingsFragment extends PreferenceFragmentCompat {
    @Override
      public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
      // Stored in the default SharedPreferences, which MainActivity reads
      setPreferencesFromResource(R.xml.preferences, rootKey);
    }
  }

  @Override
    protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getSupportFragmentManager().beginTransaction()
      .replace(android.R.id.content, new SettingsFragment())
      .commit();
  }
}
