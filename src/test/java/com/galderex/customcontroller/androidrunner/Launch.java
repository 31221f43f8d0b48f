/*
 * Drives MainActivity under Robolectric through launch, readiness, its static entry points and
 * teardown, in the order the Qt side would call them. It prints each result instead of asserting
 * anything.
 */
package com.galderex.customcontroller.androidrunner;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app in its host, Robolectric, and does the Qt side's part: `mvn test -Dtest=Launch`.
 * Kept out of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
    @Test
    public void run()
    {
        // Sends android.util.Log output to the console, so the activity's log lines appear
        // alongside the printed results.
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("Play services error dialog shown: " + (dialog != null && dialog.isShowing()));
        // Plays the Qt side signalling readiness. Until this call, Wi-Fi and pause events do not
        // reach the native methods.
        MainActivity.notifyMainActivityReady();
        System.out.println("Wi-Fi network: " + MainActivity.getWifiNetworkName());
        System.out.println("Kiosk mode available: " + MainActivity.isKioskModeAvailable());
        MainActivity.openHelp(0, 0, 480, 640);
        // Tearing down the activity releases its locks and leaves lock task mode.
        controller.pause().stop().destroy();
    }
}
