/*
 * Shows the activity_alarm_tutorial layout; the test expects the alarms-unavailable notification's
 * tap to open it.
 */
package com.torvodor.app.ui.help;

import android.app.Activity;
import android.os.Bundle;

import com.freestylelibre.app.za.R;

/** Explains the alarms. */
public class AlarmTutorialActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_tutorial);
    }
}
