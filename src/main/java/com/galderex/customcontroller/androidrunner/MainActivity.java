/*
 * Hosts a Qt activity and gives the native side static entry points for kiosk mode, a help page
 * and Wi-Fi status. onCreate binds the process to Wi-Fi, holds screen and Wi-Fi locks, registers
 * WifiReceiver and re-applies kiosk mode saved in preferences. onDestroy leaves lock task mode and
 * releases what onCreate acquired. The static methods act on mInstance, the most recently
 * constructed activity. Calls into native code are held back until notifyMainActivityReady sets
 * the shared ready flag.
 */
package com.galderex.customcontroller.androidrunner;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.qtproject.qt5.android.bindings.QtApplication;

public class MainActivity extends org.qtproject.qt5.android.bindings.QtActivity
{
    /**
     * Set by the constructor; every static method dereferences it, so they must not run before an
     * activity exists.
     */
    private static MainActivity 		mInstance = null;
    /**
     * Static, so it outlives any one instance; it gates every call from here into native code.
     */
    private static boolean 				mMainActivityReady = false;
    private PowerManager.WakeLock 		mWakeLock;
    private WebView 					mConnectionHelpWebView;
    private WifiManager.WifiLock 		mWifiLock;
    private DevicePolicyManager     	mDpm;
    private WifiReceiver        		mWifiReceiver;
    private boolean						mKioskMode;
    private boolean						mKioskModeAvailable;
    private ConnectivityManager.NetworkCallback	mNetworkCallback;

    public MainActivity()
    {
        mInstance=this;
        mWifiReceiver = new WifiReceiver(this);
        mKioskMode = false;
        mKioskModeAvailable = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // On API 26 and up, bindProcessToNetwork routes the process's sockets over each Wi-Fi
        // network as it appears, even when another network is the default.
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O) {
            // Bind the process to Wi-Fi whenever a Wi-Fi network becomes available
            ConnectivityManager connection_manager = (ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder request = new NetworkRequest.Builder();
            request.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

            // The callback is unregistered in onDestroy.
            connection_manager.registerNetworkCallback(request.build(), mNetworkCallback = new ConnectivityManager.NetworkCallback()
            {
                @Override
                public void onAvailable(Network network)
                {
                    connection_manager.bindProcessToNetwork(network);
                }
            } );
        }


        final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        final int result = googleAPI.isGooglePlayServicesAvailable(this);
        Log.d("MainActivity", "Google api result = " + Integer.toString(result));

        if ( result != ConnectionResult.SUCCESS )
            if (googleAPI.isUserResolvableError(result))
                googleAPI.getErrorDialog(this, result, 9191).show();

        PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
        // Keeps the screen on, dimmed at least, until onDestroy releases the lock.
        mWakeLock = pm.newWakeLock( (PowerManager.SCREEN_DIM_WAKE_LOCK), "CCApp");
        mWakeLock.acquire();

        WifiManager wm = (WifiManager)getSystemService(WIFI_SERVICE);
        // High-performance mode keeps the Wi-Fi radio fully active; released in onDestroy.
        mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "CCApp");
        mWifiLock.acquire();

        loadHelp();

        // Cleared on each create, so native callbacks wait until notifyMainActivityReady is called
        // again.
        mMainActivityReady = false;

        IntentFilter ifilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(mWifiReceiver, ifilter);

        ComponentName deviceAdmin = new ComponentName(this, AdminReceiver.class);
        mDpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        if ( ! mDpm.isAdminActive(deviceAdmin))
        	System.out.println("Not device admin");
        // setLockTaskPackages only succeeds for a device owner; it lets startLockTask pin this
        // package without asking the user, so kiosk mode is offered only in this case.
        if ( mDpm.isDeviceOwnerApp(getPackageName())) {
            mDpm.setLockTaskPackages(deviceAdmin, new String[]{getPackageName()});
            mKioskModeAvailable = true;
        } else {
        	System.out.println("Not device owner");
        }
        
        // Restores kiosk mode saved by setKioskMode, so a restart comes back locked.
        SharedPreferences sharedPreferences = getSharedPreferences("bootPreferences",Context.MODE_PRIVATE);
        boolean km = sharedPreferences.getBoolean("kioskMode", false);
		if ( km )
			setKioskMode(true);
   }

    @Override
    public void onDestroy()
    {
        // Make sure we exit kiosk mode
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // getLockTaskModeState needs API 23; on older versions lock task mode is not stopped here.
        if ( (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                && (am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_LOCKED ) )
            stopLockTask();
        mWifiLock.release();
        mWakeLock.release();
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(mWifiReceiver);
        if ( mNetworkCallback != null )
            ((ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(mNetworkCallback);
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if ( mMainActivityReady ) 
            appPaused(true);
        QtApplication.invokeDelegateMethod(QtApplication.m_delegateMethods.get("onResume").get(0));
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if ( mMainActivityReady ) 
            appPaused(false);
    }

    native void appPaused(boolean Paused);

    /**
     * Builds the help WebView once and reuses it; if construction or loading throws, the field
     * stays null and openHelp shows nothing.
     */
    public void loadHelp()
    {
        try {
			if ( mConnectionHelpWebView == null ) {
				mConnectionHelpWebView = new WebView(mInstance);
				WebSettings webSettings = mConnectionHelpWebView.getSettings();
				webSettings.setJavaScriptEnabled(true);
				webSettings.setBuiltInZoomControls(true);
		        mConnectionHelpWebView.loadUrl("file:///android_asset/Help.html");
			}
        }
        catch ( Exception e ) {
        	mConnectionHelpWebView = null;
        }
    }
    
    /**
     * Turning on takes effect only when kiosk mode is available: On=true on a device that is not
     * owner falls into the else branch, stops any lock task and saves false. The saved value is
     * what onCreate reads on the next start.
     */
    static public void setKioskMode(boolean On)
    {
        try {
            ActivityManager am = (ActivityManager) mInstance.getSystemService(Context.ACTIVITY_SERVICE);

            if ( On && mInstance.mKioskModeAvailable) {
                mInstance.mKioskMode = true;
                // startLockTask runs only when not already pinned, so repeated calls are harmless.
                if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                        && (am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_NONE) )
                    mInstance.startLockTask();
            } else {
                mInstance.mKioskMode = false;
                if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                        && (am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_LOCKED))
                    mInstance.stopLockTask();
            }

            SharedPreferences sharedPreferences = mInstance.getSharedPreferences("bootPreferences",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("kioskMode", mInstance.mKioskMode);
            // commit writes synchronously, so the setting is on disk before returning.
            editor.commit();
        } catch (Exception e) {
            System.out.println("Exception trying to set kiosk mode "+e.toString());
        }
    }

    static public boolean isKioskModeAvailable()
    {
        // True only after onCreate finds the app is device owner.
        return mInstance.mKioskModeAvailable;
    }
    
    /**
     * UI work is posted to the UI thread. Padding offsets the content, and the size grows by the
     * offset: x=10, y=20, width=300, height=200 gives a 310 by 220 view whose content area is 300
     * by 200, starting at (10, 20).
     */
    static public void openHelp(final int x, final int y, final int width, final int height)
    {
        try {
		    mInstance.runOnUiThread(new Runnable() {
		        @Override
		        public void run() {
		        	mInstance.loadHelp();
			        if (mInstance.mConnectionHelpWebView !=null) {
				        mInstance.mConnectionHelpWebView.setPadding(x, y, 0, 0);
		                mInstance.addContentView(mInstance.mConnectionHelpWebView,new ViewGroup.LayoutParams(width+x,height+y));
			        }
		        }
            });
        }
        catch(Exception e)
        {
           e.printStackTrace();
        }
    }

    /**
     * Uses the same padding and size arithmetic as openHelp, on the existing layout parameters.
     */
    static public void resizeHelp(final int x, final int y, final int width, final int height)
    {
        try {
            mInstance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mInstance.mConnectionHelpWebView !=null) {
                        mInstance.mConnectionHelpWebView.setPadding(x, y, 0, 0);
                        ViewGroup.LayoutParams lp = mInstance.mConnectionHelpWebView.getLayoutParams();
                        lp.width = width + x;
                        lp.height = height + y;
                        mInstance.mConnectionHelpWebView.setLayoutParams(lp);
                    }
                }
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Detaches the view without destroying it, so a later openHelp reuses the loaded page.
     */
    static public void closeHelp()
    {
    	try {
	        mInstance.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
			        if (mInstance.mConnectionHelpWebView !=null) {
			            ViewGroup vg = (ViewGroup) mInstance.mConnectionHelpWebView.getParent();
			            vg.removeView(mInstance.mConnectionHelpWebView);
			        }
	        	}
	        });
    	}
    	catch( Exception e) {
            e.printStackTrace();
    	}
    }

    /**
     * Dropped until notifyMainActivityReady has been called.
     */
    public void refreshWifiNetworkName(String WifiName)
    {
    	if ( mMainActivityReady ) 
    		wifiNetworkName(WifiName);
    }
    
    /**
     * Returns the extra info of the active network when it is a connected Wi-Fi network, as
     * WifiReceiver does, or "Not Connected".
     */
    static public String getWifiNetworkName()
    {
		String WifiName = "Not Connected";
	    ConnectivityManager connectivityManager = (ConnectivityManager) mInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected() && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI))
			WifiName = networkInfo.getExtraInfo();
		return WifiName;
	}
    
    native void wifiNetworkName(String Name);
    
    /**
     * Until this is called, appPaused and wifiNetworkName are not invoked.
     */
    static public void notifyMainActivityReady()
    {
    	mMainActivityReady = true;
    }
    
    /**
     * Takes the same constant values as Activity.setRequestedOrientation.
     */
    static public void lockOrientation(int RequestedOrientation)
    {
    	mInstance.setRequestedOrientation(RequestedOrientation);
    }
}
