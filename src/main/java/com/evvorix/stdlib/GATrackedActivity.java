package com.evvorix.stdlib;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's activities. No analytics library is part of the app, so it tracks nothing
 * beyond what Utils logs.
 */
public class GATrackedActivity extends AppCompatActivity {
}
