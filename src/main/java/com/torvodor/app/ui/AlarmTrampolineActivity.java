package com.torvodor.app.ui;

import android.app.Activity;
import android.os.Bundle;

import com.torvodor.app.services.GlucoseAlarmService;

/** Opened by an alarm notification's tap, Dismiss and delete intents; hands them to the service. */
public class AlarmTrampolineActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlucoseAlarmService.enqueueAlarmWork(this, getIntent());
        finish();
    }
}
