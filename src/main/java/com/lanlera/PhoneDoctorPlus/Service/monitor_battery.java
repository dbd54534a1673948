/*
 * Runs as a started Android service that watches battery broadcasts and turns level changes into
 * seconds-per-percent estimates for charging and discharging. Each estimate goes into a ten-slot
 * ring buffer, is averaged and written to APP_CONFIG in phonedoctor.db, and today's battery_usage
 * row is created or flagged when the level changes off charge. While the screen is off,
 * consecutive level changes are kept as a previous/current pair and sent as JSON from a background
 * task. The screen receiver sets isSleeping and resets discharge tracking, which the battery
 * receiver reads. onStart must run first, because it allocates the frames and seeds them from
 * stored rates before it registers the receivers.
 */
package com.lanlera.PhoneDoctorPlus.Service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.lanlera.PhoneDoctorPlus.util.FriendDbHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

// Service that tracks battery level changes to estimate consumption and charge rates
public class monitor_battery extends Service {
	/****** FRAMES *******
	 * 		Frames store a few recent values used to estimate usage.
	 * 		A frame of data are set to default(-1) value at Service Start
	 */
	final private static int __FRAME_SIZE = 10;
	/**
	 * Each slot holds the seconds one percent of discharge took, and -1 marks an empty slot;
	 * curConsumptionFramePos is the next slot to overwrite, wrapping at __FRAME_SIZE.
	 */
	private long[] consumptionTimeFrame; 	// Store time spent with battery consumption by percentage
	private long[] chargeTimeFrame;			// Store time spent with battery charge by percentage

	// Previous [0] and current [1] battery status, time and level while the screen is off
	private int[] healthStatus;
	/**
	 * Seconds since the epoch, or -1 once the pair is cleared, so a post needs two fresh readings.
	 */
	private long[] healthTime;
	/**
	 * Level as a fraction of scale (raw/scale), not a percentage.
	 */
	private float[] healthLevel;

	/**
	 * Discharge baseline in percent, where -1 means none. chgCnt counts baseline readings, and the
	 * baseline is retaken until chgCnt reaches 2, so only the third reading after a reset yields a
	 * rate.
	 */
	private int curLevel = -1;
	private int pwrConsumptionRate = -1;
	private int pwrChargeRate= -1;
	/**
	 * Time in seconds when the current discharge baseline was taken.
	 */
	private long lastChgTime = -1;
	private int chgCnt = 0;
	/**
	 * Highest voltage extra seen at 100%, and the lowest seen below 10%; -1 means none seen yet.
	 */
	private int maxVoltage = -1;
	private int minVoltage = -1;
	private boolean isSleeping= false;
	private int curConsumptionFramePos = 0;
	private int curChargeFramePos = 0;
	/**
	 * Time and percentage of the last charging rise, both -1 whenever the status is not charging.
	 */
	private long lastChargeUpTime = -1;
	private int lastChargeUpLV = -1;

	/**
	 * Set once the battery receiver is registered; onDestroy unregisters both receivers only when
	 * it is true.
	 */
	private boolean isRegistered = false;
	/**
	 * Stays null until the first onStart, so a later onStart does not register the screen receiver
	 * again.
	 */
	private IntentFilter filter = null;

	/**
	 * Calls POST off the main thread with a snapshot of the previous/current sleep readings, and
	 * ignores the returned string.
	 */
	private class HttpAsyncTask extends AsyncTask<String, Void, String> {
		// Values are copied on the creating thread so later changes do not reach the post.
		private final int fromStatus = healthStatus[0];
		private final float fromLevel = healthLevel[0];
		private final long fromTime = healthTime[0];
		private final float toLevel = healthLevel[1];
		private final long toTime = healthTime[1];

		@Override
		protected String doInBackground(String... strings) {
			return POST(fromStatus, fromLevel, fromTime, toLevel, toTime);
		}

		@Override
		protected void onPostExecute(String result) {
		}
	}

	/**
	 * Reads the live arrays on the caller's thread and does the network call there too.
	 */
	public String POST(){
		return POST(healthStatus[0], healthLevel[0], healthTime[0], healthLevel[1], healthTime[1]);
	}

	/**
	 * Builds a fresh client for every call with a 3 s connect timeout and 5 s read timeout, then
	 * sends one JSON body. Any exception is logged and swallowed, so the result is always the
	 * empty string.
	 */
	private String POST(int fromStatus, float fromLevel, long fromTime, float toLevel, long toTime){
		Log.d("monitor_battery","POST");

		String result = "";
		try {
			X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

			SchemeRegistry registry = new SchemeRegistry();
			SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
			socketFactory.setHostnameVerifier(hostnameVerifier);
			// An https URL without an explicit port goes to 8444 through this registry.
			registry.register(new Scheme("https", socketFactory, 8444));
			registry.register(new Scheme("http", org.apache.http.conn.scheme.PlainSocketFactory.getSocketFactory(), 80)); // the stand-in service set by pdp.service
			BasicHttpParams params = new BasicHttpParams();
			int timeoutConnection = 3000;
			HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
			int timeoutSocket = 5000;
			HttpConnectionParams.setSoTimeout(params, timeoutSocket);

			ThreadSafeClientConnManager mgr = new ThreadSafeClientConnManager(params, registry);
			DefaultHttpClient client = new DefaultHttpClient(mgr, params);

			HttpPost httpPost = new HttpPost(com.lanlera.PhoneDoctorPlus.util.RESTHelper.serviceUrl("https://api.batteryhealth.example/api/pdp_battery_health/new"));
			JSONObject json = new JSONObject();
			json.accumulate("uuid",Build.SERIAL);
			// Only a starting status of CHARGING is reported as "Charging"; DISCHARGING and
			// NOT_CHARGING are both sent as "Unplugged".
			if(fromStatus == BatteryManager.BATTERY_STATUS_CHARGING)
				json.accumulate("status","Charging");
			else
				json.accumulate("status","Unplugged");
			json.accumulate("from_level",fromLevel);
			// Times are seconds since the epoch, and levels are fractions from healthLevel.
			json.accumulate("from_time",fromTime);
			json.accumulate("to_level",toLevel);
			json.accumulate("to_time",toTime);
			String jsonString = json.toString();
			Log.d("monitor_battery","Json :" + jsonString);

			httpPost.setEntity(new StringEntity(jsonString));
			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-type", "application/json");
			try {
				client.execute(httpPost);
			} finally {
				// Shutting down in finally releases the connection whether or not execute throws;
				// the response is never read.
				mgr.shutdown();
			}

			Log.d("monitor_battery","POST Finish");

		}
		catch (Exception e){
			Log.d("InputStream", e.getLocalizedMessage());
		}
		return result;
	}


	private BroadcastReceiver BatteryInfo= new BroadcastReceiver(){
		@Override
		public void onReceive(Context ctx, Intent intent){
			SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
			Date curDate = new Date();

			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			boolean bat_pre = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT,false);

			Bundle bundle = intent.getExtras();
			if(bat_pre){
				int rawLevel = level;
				// Multiplies before dividing so integer division yields a whole percent, e.g. raw
				// 149 with scale 200 gives 14900/200 = 74.
				level *= 100;
				level /= scale;

				long timeABS_SEC = System.currentTimeMillis()/1000;

				// curLevel is -1 after any reset, so the first reading then always counts as a
				// change. Below 30% today's row is flagged; otherwise the row is only ensured to
				// exist.
				if(level != curLevel && bundle.getInt(BatteryManager.EXTRA_STATUS) != BatteryManager.BATTERY_STATUS_CHARGING){
					if(level < 30)// Low level is recorded as power recycling
						addChargeRecycleRecord();
					else
						addChargeNormalRecord();
				}

				if(bundle.getInt(BatteryManager.EXTRA_STATUS)==BatteryManager.BATTERY_STATUS_CHARGING) {
					// Only rises are timed while charging, and the first rise after plugging in
					// just sets the baseline because lastChargeUpLV is -1. Example: 50% at 1000 s,
					// then 52% at 1120 s gives 120/2 = 60 s per percent.
					if(lastChargeUpLV < level){
						Log.v("monitor_battery","Charge LV:"+lastChargeUpLV+"/"+level);
						Log.v("monitor_battery","Charge Time:"+(timeABS_SEC-lastChargeUpTime));
						if(lastChargeUpTime>=0 && lastChargeUpLV >= 0 && level > lastChargeUpLV){
							chargeTimeFrame[curChargeFramePos] = (timeABS_SEC - lastChargeUpTime )/(level - lastChargeUpLV);
							curChargeFramePos++;
							curChargeFramePos %= __FRAME_SIZE;

							pwrChargeRate = calcAvgPwrConsumptionRate(chargeTimeFrame);
							updatePwrChargeRateToDB(pwrChargeRate);
						}
						lastChargeUpTime = timeABS_SEC;
						lastChargeUpLV = level;
					}
				}else{
					// Any status other than charging, FULL included, restarts charge timing from
					// scratch.
					lastChargeUpLV = -1;
					lastChargeUpTime = -1;
				}

				if(bundle.getInt(BatteryManager.EXTRA_STATUS) == BatteryManager.BATTERY_STATUS_DISCHARGING ||
						bundle.getInt(BatteryManager.EXTRA_STATUS) == BatteryManager.BATTERY_STATUS_NOT_CHARGING){

					// No consumption is measured while the screen is off; the baseline is dropped
					// so timing restarts after wake.
					if(isSleeping){
						curLevel = -1;
						chgCnt = 0;
					}
					else if(curLevel == -1 || chgCnt <= 1){
						curLevel = level;
						lastChgTime = System.currentTimeMillis()/1000;
						chgCnt++;
					}
					else{
						// Only drops are timed, and a rise leaves the baseline in place. Example:
						// baseline 80% at t=0, then 78% at t=600 gives 600/2 = 300 s per percent.
						if(curLevel > level){
							consumptionTimeFrame[curConsumptionFramePos] = (timeABS_SEC - lastChgTime) / (curLevel - level);
							curConsumptionFramePos++;
							curConsumptionFramePos %= __FRAME_SIZE;
							pwrConsumptionRate = calcAvgPwrConsumptionRate(consumptionTimeFrame);
							updatePwrConsumptionRateToDB(pwrConsumptionRate);

							curLevel = level;
							lastChgTime = timeABS_SEC;
						}
					}
				}
				else{
					// Charging, full or unknown status discards the discharge baseline.
					curLevel = -1;
					chgCnt = 0;
				}

				if(isSleeping){
					float newHealthLevel = (float)rawLevel/(float)scale;
					// Only a change in level shifts current into previous, so repeated broadcasts
					// at one level add nothing.
					if(healthLevel[1] != newHealthLevel){
						healthStatus[0] = healthStatus[1];
						healthTime[0] = healthTime[1];
						healthLevel[0] = healthLevel[1];

						healthStatus[1] = bundle.getInt(BatteryManager.EXTRA_STATUS);
						healthTime[1] = System.currentTimeMillis()/1000;
						healthLevel[1] = newHealthLevel;

						// After a clear, healthTime[0] is -1, so two more level changes are needed
						// before a post is possible.
						if(healthTime[0] > 0 && healthTime[1] > 0){
							// A post is sent only when both readings share one status that is
							// charging, not charging or discharging. A status change clears the
							// pair.
							if(healthStatus[0] == healthStatus[1] && healthStatus[0]!=BatteryManager.BATTERY_STATUS_FULL){
								if(healthStatus[0] == BatteryManager.BATTERY_STATUS_CHARGING || healthStatus[0] == BatteryManager.BATTERY_STATUS_NOT_CHARGING || healthStatus[0] == BatteryManager.BATTERY_STATUS_DISCHARGING){
									new HttpAsyncTask().execute();
								}
							}
							else{
								healthTime[0] = healthTime[1] = -1;
							}
						}
					}
				}
				else{
					// Any awake broadcast clears the times, so each screen-off period starts a new
					// pair.
					healthTime[0] = healthTime[1] = -1;
				}

				if(level == 100 && maxVoltage < bundle.getInt(BatteryManager.EXTRA_VOLTAGE))
					maxVoltage = bundle.getInt(BatteryManager.EXTRA_VOLTAGE);
				else if(level < 10 && (minVoltage < 0 || minVoltage > bundle.getInt(BatteryManager.EXTRA_VOLTAGE)))
					minVoltage = bundle.getInt(BatteryManager.EXTRA_VOLTAGE);
			}
			else{
				Log.v("monitor_battery","Battery not present!!!");
			}
			return;
		}
	};

	/**
	 * Creates today's battery_usage row (by local date) with the recycle flag 0. An existing row
	 * is left as is, so a flag already set that day stays set.
	 */
	private void addChargeNormalRecord(){
		final String __query = "SELECT * FROM battery_usage WHERE strftime('%Y-%m-%d',date)=strftime('%Y-%m-%d',datetime(CURRENT_TIMESTAMP,'localtime'))";
		Cursor recycleChkCrsr = null;
		try{
			recycleChkCrsr = FriendDbHelper.rawQuery(this,"phonedoctor.db",__query,null);
		}catch (Exception e){
			e.printStackTrace();
		}
		if(recycleChkCrsr == null){
			Log.d("monitor_battery", "addChargeNormalRecord: cursor is null");
			return;
		}
		if(recycleChkCrsr.getCount() == 0)
			FriendDbHelper.execSQL(this, "phonedoctor.db", "INSERT INTO battery_usage VALUES (NULL, datetime(CURRENT_TIMESTAMP,'localtime'), 0, 0, 0, 0)");
		recycleChkCrsr.close();
	}

	/**
	 * Sets isPWRRecycle=1 on today's row, inserting the row if absent.
	 */
	private void addChargeRecycleRecord(){
		final String __query = "SELECT * FROM battery_usage WHERE strftime('%Y-%m-%d',date)=strftime('%Y-%m-%d',datetime(CURRENT_TIMESTAMP,'localtime'))";
		Cursor recycleChkCrsr = null;
		try{
			recycleChkCrsr = FriendDbHelper.rawQuery(this,"phonedoctor.db",__query,null);
		}catch (Exception e){
			e.printStackTrace();
		}
		if(recycleChkCrsr == null){
			Log.d("monitor_battery", "addChargeRecycleRecord: cursor is null");
			return;
		}
		if(recycleChkCrsr.getCount() == 0)
			FriendDbHelper.execSQL(this, "phonedoctor.db", "INSERT INTO battery_usage VALUES (NULL, datetime(CURRENT_TIMESTAMP,'localtime'), 1, 0, 0, 0)");
		else
			FriendDbHelper.execSQL(this, "phonedoctor.db", "UPDATE battery_usage SET isPWRRecycle=1 WHERE strftime('%Y-%m-%d',date)=strftime('%Y-%m-%d',datetime(CURRENT_TIMESTAMP,'localtime'))");
		recycleChkCrsr.close();
	}

	/**
	 * Only updates an existing row; getPwrConsumptionRate inserts it at start when missing, and an
	 * UPDATE on a missing key changes nothing.
	 */
	private void updatePwrConsumptionRateToDB(int pwrConsumptionRate){
		FriendDbHelper.execSQL(this, "phonedoctor.db","UPDATE APP_CONFIG SET VALUE="+Integer.toString(pwrConsumptionRate)+" WHERE KEY='POWER_CONSUMPTION_RATE'");
	}

	private void updatePwrChargeRateToDB(int pwrChargeRate){
		FriendDbHelper.execSQL(this, "phonedoctor.db","UPDATE APP_CONFIG SET VALUE="+Integer.toString(pwrChargeRate)+" WHERE KEY='POWER_CHARGE_RATE'");
	}

	/**
	 * Slot 0 seeds max, min and sum, and callers fill it first since positions start at 0. Other
	 * -1 slots are skipped. A partial frame returns the plain mean, e.g. 60, 90, 120 gives 270/3 =
	 * 90. A full frame drops one maximum and one minimum and divides by length-2, e.g. eight 100s,
	 * one 400 and one 10 give (1210-410)/8 = 100.
	 */
	private int calcAvgPwrConsumptionRate(long[] pwrConsmptnFrame){/*Count시간동안소모된 폰의 평균소모시간을 초단위로*/
		if(pwrConsmptnFrame == null)
			return 0;

		long maxVal = (long)pwrConsmptnFrame[0];
		long minVal = (long)pwrConsmptnFrame[0];
		long avgVal = (long)pwrConsmptnFrame[0];
		int cnt = 0;
		if(pwrConsmptnFrame[0] >= 0)
			cnt++;

		for(int i=1;i<pwrConsmptnFrame.length;i++){
			if(pwrConsmptnFrame[i] != -1){
				if(pwrConsmptnFrame[i] > maxVal)
					maxVal = (long)pwrConsmptnFrame[i];
				else if(pwrConsmptnFrame[i] < minVal)
					minVal = (long)pwrConsmptnFrame[i];
				avgVal += (long)pwrConsmptnFrame[i];
				cnt++;
			}
		}

		// With a full frame the highest and lowest values are dropped
		if(cnt != pwrConsmptnFrame.length)
			avgVal /= cnt;
		else
			avgVal = (avgVal - maxVal - minVal)/(pwrConsmptnFrame.length-2);
		return (int)avgVal;
	}


	private BroadcastReceiver screenRecv = new BroadcastReceiver(){
		@Override
		public void onReceive(Context ctx, Intent i){
			// Any action other than SCREEN_ON is treated as screen off, since the filter holds
			// only those two actions.
			if(i.getAction().equals(Intent.ACTION_SCREEN_ON)){
				isSleeping = false;
				Log.v("monitor_battery","Screen On");
			}
			else{
				isSleeping = true;
				curLevel = -1;
				chgCnt = 0;
				Log.v("monitor_battery","Screen Off");
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service can be started but not bound.
		return null;
	}
	@Override
	public void onCreate(){
		super.onCreate();
		Log.e("monitor_battery", "onCreate");
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		Log.e("monitor_battery", "onDestroy");

		if(isRegistered){
			unregisterReceiver(screenRecv);
			unregisterReceiver(BatteryInfo);
		}
	}
	@Override
	public void onStart(Intent intent, int id){
		Log.e("monitor_battery", "onStart");
		consumptionTimeFrame = new long[__FRAME_SIZE];
		chargeTimeFrame = new long[__FRAME_SIZE];

		for(int i=0;i<__FRAME_SIZE;i++){
			consumptionTimeFrame[i] = -1;
			chargeTimeFrame[i] = -1;
		}
		curConsumptionFramePos = 0;
		curChargeFramePos = 0;

		healthStatus = new int[2];
		healthTime = new long[2];
		healthLevel = new float[2];

		// Every pass sets both indices, leaving all six health entries at -1.
		for(int i=0;i<2;i++){
			healthStatus[0] = healthStatus[1] = -1;
			healthTime[0] = healthTime[1] = -1;
			healthLevel[0] = healthLevel[1] = -1;
		}

		getPwrConsumptionRate();
		getPwrChargeRate();
		registerReceiver(BatteryInfo, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		isRegistered = true;

		if(filter == null){
			filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			registerReceiver(screenRecv, filter);
		}
	}
	/**
	 * Loads the stored charge rate into pwrChargeRate. A missing key gets a -1 row so later
	 * updates have a target. A null cursor leaves pwrChargeRate with its prior value.
	 */
	private void getPwrChargeRate(){
		final String __query = "SELECT VALUE FROM app_config WHERE key='POWER_CHARGE_RATE'";
		Cursor pwrCnsmptnRateCrsr = null;
		try{
			pwrCnsmptnRateCrsr = FriendDbHelper.rawQuery(this, "phonedoctor.db",__query,null);
		}catch (Exception e){
			e.printStackTrace();
		}
		if(pwrCnsmptnRateCrsr == null){
			Log.d("monitor_battery", "getPwrChargeRate: cursor is null");
			return;
		}
		if(pwrCnsmptnRateCrsr.getCount() == 0){
			FriendDbHelper.execSQL(this, "phonedoctor.db", "INSERT INTO APP_CONFIG VALUES (NULL, 'POWER_CHARGE_RATE', -1)");
			pwrChargeRate = -1;
		}
		else{
			pwrCnsmptnRateCrsr.moveToFirst();
			pwrChargeRate = pwrCnsmptnRateCrsr.getInt(0);

			// A stored rate (0 or more; -1 is none yet) fills one slot, so the average carries
			// over a restart.
			if(pwrChargeRate >= 0){
				chargeTimeFrame[curChargeFramePos] = pwrChargeRate;
				curChargeFramePos++;
				curChargeFramePos %= __FRAME_SIZE;
			}
		}
		pwrCnsmptnRateCrsr.close();
	}
	/**
	 * Mirrors getPwrChargeRate for POWER_CONSUMPTION_RATE, seeding consumptionTimeFrame instead.
	 */
	private void getPwrConsumptionRate(){
		final String __query = "SELECT VALUE FROM app_config WHERE key='POWER_CONSUMPTION_RATE'";
		Cursor pwrCnsmptnRateCrsr = null;
		try{
			pwrCnsmptnRateCrsr = FriendDbHelper.rawQuery(this, "phonedoctor.db",__query,null);
		}catch (Exception e){
			e.printStackTrace();
		}
		if(pwrCnsmptnRateCrsr == null){
			Log.d("monitor_battery", "getPwrConsumptionRate: cursor is null");
			return;
		}
		if(pwrCnsmptnRateCrsr.getCount() == 0){
			FriendDbHelper.execSQL(this, "phonedoctor.db", "INSERT INTO APP_CONFIG VALUES (NULL, 'POWER_CONSUMPTION_RATE', -1)");
			pwrConsumptionRate = -1;
		}
		else{
			pwrCnsmptnRateCrsr.moveToFirst();
			pwrConsumptionRate = pwrCnsmptnRateCrsr.getInt(0);

			if(pwrConsumptionRate >= 0){
				consumptionTimeFrame[curConsumptionFramePos] = pwrConsumptionRate;
				curConsumptionFramePos++;
				curConsumptionFramePos %= __FRAME_SIZE;
			}
		}
		pwrCnsmptnRateCrsr.close();
	}
	/**
	 * Uses the field curLevel as the current percentage and the argument level only as a divisor,
	 * so level must not be zero. Example: rate 3000, level 50 and curLevel 40 give ratePerLevel
	 * 60, then 40*60 + 60*20*3/2 = 4200.
	 */
	private long getEstChargeTime(int level, long pwrChargeRate){
		long estTime;
		if(curLevel < 80){
			// Charging above 80% is assumed to be 1.5 times slower
			long ratePerLevel = pwrChargeRate/level;
			estTime = (80 - curLevel)*ratePerLevel + ratePerLevel*(100-80)*3/2;
		}else{
			// At 80% or more no slowdown factor applies, e.g. curLevel 90 with rate 3000 and level
			// 50 gives 10*60 = 600.
			estTime = (100-curLevel)*(pwrChargeRate/level);
		}
		// A negative product, for example from a negative rate, is reported as 0.
		if(estTime < 0){
			estTime = 0;
		}

		return estTime;
	}
}
