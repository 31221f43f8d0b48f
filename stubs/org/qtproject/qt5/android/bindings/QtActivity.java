/*
 * Stand-in for Qt for Android's QtActivity binding, part of the Qt runtime, which can't be had
 * here: an Activity that, once created, sets up the Qt context delegate. It loads no Qt libraries.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class QtActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        QtApplication.setQtContextDelegate(new QtActivityDelegate());
    }

    /** The Qt context delegate; with no Qt runtime here, its steps are only logged. */
    public static class QtActivityDelegate
    {
        public void onResume()
        {
            Log.d("QtActivityDelegate", "onResume");
        }
    }
}
