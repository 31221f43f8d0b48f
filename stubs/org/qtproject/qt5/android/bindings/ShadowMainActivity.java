/*
 * Stand-in for the app's Qt C++ side, which implements MainActivity's native methods and can't be
 * had here. Robolectric puts it in place (robolectric.properties: shadows=); it receives both calls
 * and keeps what it last received, for a run to read.
 */
package org.qtproject.qt5.android.bindings;

import com.galderex.customcontroller.androidrunner.MainActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity
{
    public Boolean lastAppPaused;
    public String lastWifiNetworkName;

    @Implementation
    protected void appPaused(boolean paused)
    {
        lastAppPaused = paused;
    }

    @Implementation
    protected void wifiNetworkName(String name)
    {
        lastWifiNetworkName = name;
    }
}
