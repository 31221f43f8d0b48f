/*
 * Handles the network state change broadcasts that MainActivity registers for in onCreate. It
 * reports the extra info of a connected Wi-Fi network, or "Not Connected" for anything else, and
 * MainActivity passes that on to native code only once it is ready.
 */
package com.galderex.customcontroller.androidrunner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class WifiReceiver extends BroadcastReceiver
{
    private MainActivity mMainActivity;
    
    public WifiReceiver(MainActivity Activity)
    {
    	mMainActivity = Activity;
    }
    
	@Override
	public void onReceive(Context context, Intent intent)
	{
		NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		String WifiName = "Not Connected";
		
		if (networkInfo != null && networkInfo.isConnected() && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
			WifiName = networkInfo.getExtraInfo();
		}
		// Sent on every broadcast, including disconnects, so the shown name stays current.
		mMainActivity.refreshWifiNetworkName(WifiName);
	}

}
