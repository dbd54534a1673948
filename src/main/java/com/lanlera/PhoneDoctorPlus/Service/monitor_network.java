/*
 * Runs as a started service that samples the kernel's per-interface byte counters and folds them
 * into running Wi-Fi and mobile upload and download totals in the app_config table. onStart
 * launches one polling thread, registers a screen on/off receiver and adds a foreground listener.
 * The receiver sets isSleeping and the listener sets isForeground; together they pick how long the
 * thread sleeps, and the listener also interrupts the thread so a new interval takes effect at
 * once. Each poll stores the raw counters as LAST_VALUE rows and adds only their growth to the
 * CUMSIZE rows. onDestroy raises isStopped and then interrupts the thread so the loop ends.
 */
package com.lanlera.PhoneDoctorPlus.Service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Log;

import com.lanlera.PhoneDoctorPlus.util.Foreground;
import com.lanlera.PhoneDoctorPlus.util.FriendDbHelper;
import com.lanlera.PhoneDoctorPlus.util.Util;

public class monitor_network extends Service
{
	private static final String DATABASE_NAME = "phonedoctor.db";
	
	private Thread refreshThread = null;
	/**
	 * volatile because onDestroy writes it on the main thread while the polling thread reads it in
	 * its loop condition.
	 */
	private volatile boolean isStopped = false;
	
	private boolean isSleeping    = false;
	private boolean isForeground  = true;
	private boolean isRegister    = false;
	
	private Foreground fg = null;
	
	/**
	 * Only SCREEN_ON and SCREEN_OFF are registered, so any action other than SCREEN_ON is treated
	 * as screen off.
	 */
	private BroadcastReceiver screenRecv = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context ctx, Intent intent)
		{
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) 
			{
				Log.v("monitor_network", "Screen On");
				isSleeping = false;
			}
			else 
			{
				Log.v("monitor_network", "Screen Off");
				isSleeping = true;
			}
		}
	};

	private Runnable refreshRunnable = new Runnable()
	{
		@Override
		public void run() 
		{
			Log.v("monitor_network", "refreshRunnable");
			try
			{
				// A short delay before the first sample after the thread starts.
				Thread.sleep(2000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			while(!isStopped)
			{
				// Update net usage
				updateNetUsage();
				
				try
				{
					// Foreground takes priority over screen state: 60 s while the app is in front,
					// 20 min with the screen off, and 10 min otherwise. An interrupt from the
					// listener or onDestroy ends the sleep early, and the loop then re-checks
					// isStopped.
					if (isForeground)
						Thread.sleep(60 * 1000);
					else if (isSleeping)
						Thread.sleep(1200 * 1000); // 20min
					else
						Thread.sleep(600 * 1000); // 10min
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * Reads /proc/net/dev and sums receive and transmit bytes into Wi-Fi and mobile buckets. It
	 * then adds the change from the stored last values to the cumulative totals. It returns before
	 * touching the database if the shell output is null or empty, or if the query cursor is null.
	 */
	private void updateNetUsage()
	{
		long newWifiUpload   = 0;
		long newWifiDownload = 0;
		long newMobUpload    = 0;
		long newMobDownload  = 0;
		String netStatsString = Util.runShellCmd("cat /proc/net/dev");
		if ((netStatsString == null) || (netStatsString.length() == 0))
			return;
		
		String netStats[] = netStatsString.split("\n");
		// Starts at 2 to skip the two header lines of /proc/net/dev; each later line describes one
		// interface.
		for (int index=2; index<netStats.length; index++)
		{
			if (netStats[index].trim().startsWith("wlan"))
			{
				// Replacing the colon splits "wlan0:123 ..." into a name and numbers. Field 1 is
				// received bytes (download) and field 9 is transmitted bytes (upload).
				String[] netData = netStats[index].trim().replace(":", " ").split(" +");
				newWifiDownload += Long.valueOf(netData[1].trim());
				newWifiUpload   += Long.valueOf(netData[9].trim());
			}
			else if (netStats[index].trim().startsWith("lo"))
				continue;
			else if (netStats[index].trim().startsWith("sit"))
				continue;
			else if (netStats[index].trim().startsWith("wlan"))
				continue;
			else if (netStats[index].trim().startsWith("p2p"))
				continue;
			else if (netStats[index].trim().startsWith("dummy"))
				continue;
			else
			{
				// Any interface not starting with wlan, lo, sit, p2p or dummy lands here, and its
				// bytes are added to the mobile totals across all such lines.
				String[] netData = netStats[index].trim().replace(":", " ").split(" +");
				newMobDownload += Long.valueOf(netData[1].trim());
				newMobUpload   += Long.valueOf(netData[9].trim());
			}
		}
		
		// -1 marks a LAST_VALUE key that was not found in app_config; stored counters are never
		// written negative.
		long oldWifiUpload     = -1;
	    long oldWifiDownload   = -1;
	    long oldMobileUpload   = -1;
	    long oldMobileDownload = -1;
	    Cursor cur = FriendDbHelper.rawQuery(this, DATABASE_NAME, "SELECT KEY,VALUE FROM app_config " +
	    		"WHERE key IN (" +
	    				"'WIFI_UPLOAD_LAST_VALUE', " +
	    				"'WIFI_DOWNLOAD_LAST_VALUE', " +
	    				"'MOBILE_UPLOAD_LAST_VALUE', " +
	    				"'MOBILE_DOWNLOAD_LAST_VALUE'" +
	    				")", null);
	    if (cur == null)
	    	return;
	    if (cur.getCount() != 0)
	    {
	    	cur.moveToFirst();
			// The first row is read before the loop because moveToFirst already sits on it; the
			// loop covers the remaining rows in whatever order the query returns them.
			if (cur.getString(0).equals("WIFI_UPLOAD_LAST_VALUE"))
				oldWifiUpload = cur.getLong(1);
			if (cur.getString(0).equals("WIFI_DOWNLOAD_LAST_VALUE"))
				oldWifiDownload = cur.getLong(1);
			if (cur.getString(0).equals("MOBILE_UPLOAD_LAST_VALUE"))
				oldMobileUpload = cur.getLong(1);
			if (cur.getString(0).equals("MOBILE_DOWNLOAD_LAST_VALUE"))
				oldMobileDownload = cur.getLong(1);
	
			while (cur.moveToNext())
			{
				if (cur.getString(0).equals("WIFI_UPLOAD_LAST_VALUE"))
					oldWifiUpload = cur.getLong(1);
				if (cur.getString(0).equals("WIFI_DOWNLOAD_LAST_VALUE"))
					oldWifiDownload = cur.getLong(1);
				if (cur.getString(0).equals("MOBILE_UPLOAD_LAST_VALUE"))
					oldMobileUpload = cur.getLong(1);
				if (cur.getString(0).equals("MOBILE_DOWNLOAD_LAST_VALUE"))
					oldMobileDownload = cur.getLong(1);
			}
	    }
	    cur.close();
	    
	    // A missing key is created with 0, but its old value stays -1. This poll therefore adds
	    // nothing to the cumulative total and only records the baseline below.
	    if (oldWifiUpload == -1)
	    	FriendDbHelper.execSQL(this, DATABASE_NAME, "INSERT INTO APP_CONFIG VALUES(NULL, 'WIFI_UPLOAD_LAST_VALUE'    , 0)");
		if (oldWifiDownload == -1)
			FriendDbHelper.execSQL(this, DATABASE_NAME, "INSERT INTO APP_CONFIG VALUES(NULL, 'WIFI_DOWNLOAD_LAST_VALUE'  , 0)");
		if (oldMobileUpload == -1)
			FriendDbHelper.execSQL(this, DATABASE_NAME, "INSERT INTO APP_CONFIG VALUES(NULL, 'MOBILE_UPLOAD_LAST_VALUE'  , 0)");
		if (oldMobileDownload == -1)
			FriendDbHelper.execSQL(this, DATABASE_NAME, "INSERT INTO APP_CONFIG VALUES(NULL, 'MOBILE_DOWNLOAD_LAST_VALUE', 0)");
	    
	    // 根據變化量來更新累積量
	    if ((newWifiUpload > oldWifiUpload) && (oldWifiUpload >= 0))
	    	FriendDbHelper.execSQL(this, DATABASE_NAME, "UPDATE APP_CONFIG SET VALUE=VALUE+" + 
		    												Long.toString(newWifiUpload - oldWifiUpload) + " " +
		    												"WHERE KEY='WIFI_UPLOAD_CUMSIZE'");
	    // All four blocks add only growth. With an old value of 1000 and a new value of 1500, 500
	    // is added to the CUMSIZE row. If the new value is lower, as after a counter reset,
	    // nothing is added and the lower value becomes the next baseline.
	    if ((newWifiDownload > oldWifiDownload) && (oldWifiDownload >= 0))
	    	FriendDbHelper.execSQL(this, DATABASE_NAME, "UPDATE APP_CONFIG SET VALUE=VALUE+" + 
		    												Long.toString(newWifiDownload - oldWifiDownload) + " " +
		    												"WHERE KEY='WIFI_DOWNLOAD_CUMSIZE'");
	    if ((newMobUpload > oldMobileUpload) && (oldMobileUpload >= 0))
	    	FriendDbHelper.execSQL(this, DATABASE_NAME, "UPDATE APP_CONFIG SET VALUE=VALUE+" + 
		    												Long.toString(newMobUpload - oldMobileUpload) + " " +
		    												"WHERE KEY='MOBILE_UPLOAD_CUMSIZE'");
	    if ((newMobDownload > oldMobileDownload) && (oldMobileDownload >= 0))
	    	FriendDbHelper.execSQL(this, DATABASE_NAME, "UPDATE APP_CONFIG SET VALUE=VALUE+" + 
		    												Long.toString(newMobDownload - oldMobileDownload) + " " +
		    												"WHERE KEY='MOBILE_DOWNLOAD_CUMSIZE'");

	    // Update the current network usage
	    FriendDbHelper.execSQL(this, DATABASE_NAME, "UPDATE APP_CONFIG SET VALUE=" + Long.toString(newWifiUpload)   + " WHERE KEY='WIFI_UPLOAD_LAST_VALUE'");
	    // These writes run on every poll that gets a cursor, even when no delta was added, so the
	    // stored last values track the latest sample.
	    FriendDbHelper.execSQL(this, DATABASE_NAME, "UPDATE APP_CONFIG SET VALUE=" + Long.toString(newWifiDownload) + " WHERE KEY='WIFI_DOWNLOAD_LAST_VALUE'");
	    FriendDbHelper.execSQL(this, DATABASE_NAME, "UPDATE APP_CONFIG SET VALUE=" + Long.toString(newMobUpload)    + " WHERE KEY='MOBILE_UPLOAD_LAST_VALUE'");
	    FriendDbHelper.execSQL(this, DATABASE_NAME, "UPDATE APP_CONFIG SET VALUE=" + Long.toString(newMobDownload)  + " WHERE KEY='MOBILE_DOWNLOAD_LAST_VALUE'");
		
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding is not supported; the service runs only through start requests.
		return null;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.e("monitor_network", "onCreate");
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.e("monitor_network", "onDestroy");
		// The flag is set before the interrupt so the woken loop sees it and exits instead of
		// sampling again.
		isStopped = true;
		if (refreshThread != null)
			refreshThread.interrupt();
		// Unregisters only if onStart registered the receiver.
		if (isRegister)
		{
			unregisterReceiver(screenRecv);
		}
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		Log.e("monitor_network", "onStart");
		
		// The thread and the receiver are created only once; later start requests skip both steps.
		if (refreshThread == null)
		{
			refreshThread = new Thread(refreshRunnable);
			refreshThread.start();
		}
		
		if (!isRegister)
		{
			isRegister = true;
            IntentFilter mScreenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            mScreenOnFilter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(screenRecv, mScreenOnFilter);
		}
		
		// Unlike the guarded setup above, this runs on every start request.
		fg = Foreground.get(getApplicationContext());
		fg.addListener(foregroundListener);
	}
	
	Foreground.Listener foregroundListener = new Foreground.Listener()
	{
		@Override
		public void onBecameBackground()
		{
			// Interrupting the sleep makes the loop sample right away and then sleep the longer
			// background interval.
			Log.d("monitor_network", "onBecameBackground");
			isForeground = false;
			if (refreshThread != null)
	            refreshThread.interrupt();
		}
		
		@Override
		public void onBecameForeground()
		{			
			Log.d("monitor_network", "onBecameForeground");
			// Returning to the foreground also clears isSleeping, and the interrupt puts the 60 s
			// interval into effect immediately.
			isForeground = true;
			isSleeping = false;
			if (refreshThread != null)
	            refreshThread.interrupt();
		}
	};
}
