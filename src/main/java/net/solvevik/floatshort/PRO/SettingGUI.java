package net.solvevik.floatshort.PRO;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: "sizes", "hide", "stable" and "textcolor".
 */
public class SettingGUI extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting);
    }
}
