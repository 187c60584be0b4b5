/*
 * Stand-in for the app runtime's main activity com.konylabs.android.KonyMain: it keeps the
 * application context when it is created and gives it to the plug-in.
 */
package com.konylabs.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class KonyMain extends Activity {
    private static Context appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
