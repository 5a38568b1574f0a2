/*
 * Settings screen for two preferences, SECONDS and AUTOSTART, with static readers that other code
 * calls with a Context. SECONDS is stored as a string from an edit-text preference and parsed to
 * an int, default 15; AUTOSTART is a boolean, default false. onPreferenceChange rejects SECONDS
 * values that are not integers or are below 5, and change events keep both summaries current,
 * because the SECONDS summary depends on AUTOSTART.
 */
package com.zenbetra.gothere;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;

public class Prefs
        extends
        PreferenceActivity
        implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceChangeListener {

    public static final int SECONDS_DEF = 15;
    public static final boolean AUTOSTART_DEF = false;

    private final Context THIS = this;
    private PreferenceManager mPrefMgr = null;
    private SharedPreferences mPrefs = null;

    public static int getSeconds(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return getSeconds(prefs);
    }

    private static int getSeconds(SharedPreferences prefs) {
        // The value is stored as text; a non-numeric value would make parseInt throw, which
        // onPreferenceChange prevents by rejecting it.
        String secondsStr = prefs.getString("SECONDS", Integer.toString(SECONDS_DEF));
        if (secondsStr != null) {
            return Integer.parseInt(secondsStr);
        } else {
            return SECONDS_DEF;
        }
    }

    private static boolean isAutostart(SharedPreferences prefs) {
        return prefs.getBoolean("AUTOSTART", AUTOSTART_DEF);
    }

    public static boolean isAutostart(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return isAutostart(prefs);
    }

    public static String getAll(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getAll().toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Util.init(this);

        mPrefMgr = getPreferenceManager();
        addPreferencesFromResource(R.xml.prefs);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered here and unregistered in onDestroy, so summaries update only while this
        // screen exists.
        mPrefs.registerOnSharedPreferenceChangeListener(this);

        EditTextPreference pref = (EditTextPreference) findPreference("SECONDS");
        // Number-only input on the edit field; the value is still checked in onPreferenceChange.
        pref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        pref.setOnPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // Summaries are refreshed on every start, not just on changes.
        updateSummary("AUTOSTART");
        updateSummary("SECONDS");
        super.onStart();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Util.log("Prefs.onSharedPreferenceChanged, key: %s", key);
        updateSummary( key );
        // The SECONDS summary depends on AUTOSTART, so a change to AUTOSTART refreshes both.
        if (key.equals("AUTOSTART"))
            updateSummary("SECONDS");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Menu handling is shared with the other screens through MyActivity's static helpers.
        MyActivity.prepareOptionsMenu(this, menu);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MyActivity.createOptionsMenu(this, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = MyActivity.selectOptionsItem(this, item);
        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (!preference.getKey().equals("SECONDS")) {
            return true;
        } else if (! (newValue instanceof String)) {
            return false;
        } else {
            try {
                String secondsStr = (String) newValue;
                // For example, "3" fails the minimum and "abc" makes parseInt throw; either case
                // shows an alert and returns false, so the stored value stays as it was.
                int seconds = Integer.parseInt(secondsStr);
                if (seconds < 5)
                    throw new Exception(getString(R.string.seconds5));
            } catch (Throwable t) {
                Util.showAlert(THIS, t.getMessage(), t);
                return false;
            }
        }
        return true;
    }

    private void updateSummary( String key ) {
        Preference pref = mPrefMgr.findPreference(key);

        if (key.equals("AUTOSTART")) {
            boolean flag = mPrefs.getBoolean(key, false);
            int res = flag
                    ? R.string.prefs_autostartTrueSummary
                    : R.string.prefs_autostartFalseSummary;
            pref.setSummary(res);
        } else if (pref.getKey().equals("SECONDS")) {
            int secondsInt = getSeconds(mPrefs);
            String secondsStr;
            String format;
            // With autostart off, a fixed text replaces the count; otherwise 1 uses the singular
            // text and any other value, such as 20, is formatted into the plural text.
            if (! isAutostart(mPrefs)) {
                format =  getString(R.string.prefs_secondsSummary0);
                secondsStr = format;
            } else if (secondsInt == 1) {
                format = getString(R.string.prefs_secondsSummary1);
                secondsStr = format;
            } else {
                secondsStr = getString(R.string.prefs_secondsSummary, secondsInt);
            }
            pref.setSummary(secondsStr);
        }
    }
}
