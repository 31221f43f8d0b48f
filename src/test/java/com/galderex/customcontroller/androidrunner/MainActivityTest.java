/*
 * Tests MainActivity under Robolectric. Each test launches it with launch(), then drives it
 * through its static entry points, Wi-Fi broadcasts or shadowed system services. The tests check
 * the results through shadows, reflected private fields and ShadowMainActivity, which records the
 * native calls. MainActivity keeps static state, so forgetStaticState clears it after every test.
 * Device-owner tests set the owner before launch(), since launch is when the app's package is
 * registered for lock task.
 */
package com.galderex.customcontroller.androidrunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.QtApplication;
import org.qtproject.qt5.android.bindings.ShadowMainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * These services come from the same application the activity runs in, so their shadows show
     * what the activity did to them.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
    private final ActivityManager am = app.getSystemService(ActivityManager.class);
    private final DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
    /**
     * The admin component the activity names in its device-policy calls. The lock task packages
     * are read back under it.
     */
    private final ComponentName admin = new ComponentName(app, AdminReceiver.class);
    /**
     * Set only by launch(), which must run before qtSide() or any lifecycle step.
     */
    private ActivityController<MainActivity> controller;

    /**
     * Without this reset, a ready flag or instance left by one test would break the "before ready"
     * checks of the next. The delegate map is refilled by QtActivity.onCreate at every launch.
     */
    @After
    public void forgetStaticState()
    {
        ReflectionHelpers.setStaticField(MainActivity.class, "mInstance", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "mMainActivityReady", false);
        QtApplication.m_delegateMethods.clear();
    }

    /**
     * setup() takes the activity through create, start and resume before returning it.
     */
    private MainActivity launch()
    {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * ShadowMainActivity is registered as MainActivity's shadow, so this returns the record of the
     * native calls.
     */
    private ShadowMainActivity qtSide()
    {
        return Shadow.extract(controller.get());
    }

    /**
     * Reads the preference file and key the activity writes kiosk mode to. A missing key reads as
     * false.
     */
    private boolean savedKioskMode()
    {
        return app.getSharedPreferences("bootPreferences", Context.MODE_PRIVATE).getBoolean("kioskMode", false);
    }

    /**
     * The name goes in extraInfo, which is what getWifiNetworkName reports. For example, a Wi-Fi
     * info with "Lab" yields "Lab".
     */
    private static NetworkInfo network(int type, String name)
    {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(info).setExtraInfo(name);
        return info;
    }

    private void broadcast(NetworkInfo info)
    {
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // A null info sends the broadcast with no network extra, to test the receiver's handling
        // of a missing extra.
        if (info != null)
            intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
        app.sendBroadcast(intent);
        // Runs the queued receiver so its effect is visible to the next assertion.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void launchTakesLocksLoadsHelpAndListensForWifi()
    {
        MainActivity activity = launch();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(ReflectionHelpers.<WifiManager.WifiLock>getField(activity, "mWifiLock").isHeld());
        WebView help = ReflectionHelpers.getField(activity, "mConnectionHelpWebView");
        assertEquals("file:///android_asset/Help.html", shadowOf(help).getLastLoadedUrl());
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)));
        // Without a device owner, kiosk mode is reported as unavailable.
        assertFalse(MainActivity.isKioskModeAvailable());
    }

    @Test
    public void availableWifiNetworkIsBoundToTheProcess()
    {
        launch();
        Network wifi = ShadowNetwork.newInstance(7);
        // Stands in for the system by delivering the network to the first registered callback.
        shadowOf(cm).getNetworkCallbacks().iterator().next().onAvailable(wifi);
        assertEquals(wifi, cm.getBoundNetworkForProcess());
    }

    @Test
    public void kioskModeAsDeviceOwner()
    {
        shadowOf(dpm).setDeviceOwner(admin);
        launch();
        assertTrue(MainActivity.isKioskModeAvailable());
        assertArrayEquals(new String[]{app.getPackageName()}, dpm.getLockTaskPackages(admin));

        // The saved preference follows the mode actually entered, not just the requested value.
        MainActivity.setKioskMode(true);
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.getLockTaskModeState());
        assertTrue(savedKioskMode());
        MainActivity.setKioskMode(false);
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());
        assertFalse(savedKioskMode());
    }

    @Test
    public void kioskModeWithoutDeviceOwnerSavesFalse()
    {
        launch();
        // Without a device owner the request neither locks the task nor saves true.
        MainActivity.setKioskMode(true);
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());
        assertFalse(savedKioskMode());
    }

    @Test
    public void savedKioskModeIsAppliedAtLaunch()
    {
        shadowOf(dpm).setDeviceOwner(admin);
        // commit() writes synchronously, so the value is stored before onCreate reads it.
        app.getSharedPreferences("bootPreferences", Context.MODE_PRIVATE).edit().putBoolean("kioskMode", true).commit();
        launch();
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.getLockTaskModeState());
    }

    @Test
    public void helpViewOpensResizesAndCloses()
    {
        MainActivity activity = launch();
        WebView help = ReflectionHelpers.getField(activity, "mConnectionHelpWebView");
        // openHelp(x, y, w, h) sets the padding to x and y and the size to w+x by h+y. For
        // example, 300+10 gives 310 and 400+20 gives 420.
        MainActivity.openHelp(10, 20, 300, 400);
        assertTrue(help.getParent() instanceof ViewGroup);
        assertEquals(10, help.getPaddingLeft());
        assertEquals(20, help.getPaddingTop());
        assertEquals(310, help.getLayoutParams().width);
        assertEquals(420, help.getLayoutParams().height);

        // Same rule on resize: 100+5 gives 105 and 200+6 gives 206.
        MainActivity.resizeHelp(5, 6, 100, 200);
        assertEquals(5, help.getPaddingLeft());
        assertEquals(6, help.getPaddingTop());
        assertEquals(105, help.getLayoutParams().width);
        assertEquals(206, help.getLayoutParams().height);

        MainActivity.closeHelp();
        assertNull(help.getParent());
    }

    @Test
    public void wifiNetworkNameIsOnlyAConnectedWifiNetwork()
    {
        launch();
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, "Lab"));
        assertEquals("Lab", MainActivity.getWifiNetworkName());
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, "internet"));
        assertEquals("Not Connected", MainActivity.getWifiNetworkName());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("Not Connected", MainActivity.getWifiNetworkName());
    }

    @Test
    public void wifiReceiverHandsTheNameToTheQtSideOnceReady()
    {
        launch();
        broadcast(network(ConnectivityManager.TYPE_WIFI, "Lab"));
        // The broadcast came before notifyMainActivityReady, so the native method was never
        // called.
        assertNull(qtSide().lastWifiNetworkName);

        MainActivity.notifyMainActivityReady();
        broadcast(network(ConnectivityManager.TYPE_WIFI, "Lab"));
        assertEquals("Lab", qtSide().lastWifiNetworkName);
        broadcast(network(ConnectivityManager.TYPE_MOBILE, "internet"));
        assertEquals("Not Connected", qtSide().lastWifiNetworkName);
        broadcast(network(ConnectivityManager.TYPE_WIFI, "Lab"));
        // A broadcast with no network info replaces the earlier "Lab" with "Not Connected".
        broadcast(null);
        assertEquals("Not Connected", qtSide().lastWifiNetworkName);
    }

    @Test
    public void pauseAndResumeReachTheQtSideOnceReady()
    {
        launch();
        controller.pause().resume();
        // lastAppPaused is a Boolean, so null means the native call never happened before
        // readiness.
        assertNull(qtSide().lastAppPaused);

        MainActivity.notifyMainActivityReady();
        controller.pause();
        assertEquals(true, qtSide().lastAppPaused);
        controller.resume();
        assertEquals(false, qtSide().lastAppPaused);
    }

    @Test
    public void closeLeavesLockTaskAndReleasesLocks()
    {
        shadowOf(dpm).setDeviceOwner(admin);
        MainActivity activity = launch();
        MainActivity.setKioskMode(true);
        // Both locks are captured while held, so their release can be checked after destroy.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        WifiManager.WifiLock wifiLock = ReflectionHelpers.getField(activity, "mWifiLock");
        // Tearing down leaves lock task mode and releases both locks.
        controller.pause().stop().destroy();
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());
        assertFalse(wakeLock.isHeld());
        assertFalse(wifiLock.isHeld());
    }

    @Test
    public void lockOrientationSetsTheRequestedOrientation()
    {
        MainActivity activity = launch();
        // The constant passes straight through to the requested orientation.
        MainActivity.lockOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }
}
