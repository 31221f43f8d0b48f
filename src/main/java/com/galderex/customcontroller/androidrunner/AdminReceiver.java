package com.galderex.customcontroller.androidrunner;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin receiver named in the manifest; it lets the app be made device owner, which makes
 * kiosk mode available.
 */
public class AdminReceiver extends DeviceAdminReceiver
{
}
