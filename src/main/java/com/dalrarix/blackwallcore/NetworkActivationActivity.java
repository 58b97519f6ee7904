package com.dalrarix.blackwallcore;

import android.app.Activity;
import android.os.Bundle;

/**
 * Reports RESULT_OK and finishes as soon as it is created, and does nothing else.
 */
public final class NetworkActivationActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK);
        finish();
    }
}
