/*
 * Runs a four-item WiFi check screen. It confirms the device has WiFi, waits for WiFi to be
 * switched on, reads the local IP, MAC, SSID and link speed, looks up the public IP over HTTP, and
 * compares interface error counters sampled before and after. A background thread polls every
 * second while step is -1 and posts to wifiHandler, which enables the next button once WiFi is on.
 * After that, timeThread ticks the UI-thread handler, which calls nextStep as its countdown runs
 * out, and nextStepAction fills one result row per step. The flags isPass, isWaiting and
 * isWaitWifiOn are shared by these handlers and the download task, and isPass decides the score
 * returned when the screen closes.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.Util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class TestView_WiFi extends TestView {
	private static final String __ITEM_PREFIX = "LOCALIZE_WIFITEST";

	private int WiFiSpeed;
	private WifiManager wm;
	private WifiInfo wifiInf;

	private boolean isWaiting = true;
	private boolean isPass = false;
	/**
	 * One second per step; the handler subtracts 0.1 on each 100 ms tick, so the normal flow
	 * advances roughly once a second.
	 */
	private static final float __STEP_TIME = 1;
	private float stepRemainTime = __STEP_TIME; // Remaining time (sec) of the
												// current step

	private String WiFiIP = "-";
	private String InternetIP = "-";
	private String WiFiMAC = "-";
	private String WiFiSSID = "-";
	
	/**
	 * Largest allowed growth of the summed wlan counters between the step 0 and step 3 samples; a
	 * rise of 101 or more fails item four.
	 */
	private static final int __ERRPKTS_LIMIT = 100;
	private int errPkts_1 = 0;
	private int errPkts_2 = 0;

	private Thread timeThread = null;
	private Thread wifiThread = null;

	/**
	 * Set from the isOneClickTesting intent extra; in that mode the next button is clicked
	 * automatically, and WiFi being off times out instead of waiting for the user.
	 */
	private boolean isOneClickTest = false;
	private boolean isWaitWifiOn = false;

	private int getErrPkts(){
		Log.d("WIFITest", "getErrPakt");
		// Reads the kernel's per-interface counters; a null or empty output counts as zero errors.
		String output = Util.runShellCmd("cat /proc/net/dev");
		if(output == null || output.length() == 0)
			return 0;
		String s;
        String[] r;
        int errPkts = 0;
        int droppedPkts = 0;
        int errPkts_sum = 0;
        String[] sr = output.split("\n"); 
        for(int i=0;i<sr.length;i++){
			s = sr[i];
			if(s.trim().startsWith("wlan")){
				// Adding a space after the colon separates the name from a counter joined to it,
				// e.g. "wlan0:1234 56 0" splits into "wlan0:", "1234", "56", "0", so index 3 is
				// the third counter; a token that is not an integer throws NumberFormatException.
				r = s.trim().replace(":", ": ").split(" +");
				Log.d("WIFITest", "getErrPakt:"+r[0]+","+r[3]+","+r[11]);
				errPkts = Integer.valueOf(r[3].trim());
				droppedPkts = Integer.valueOf(r[11].trim());
				// Counts from every wlan interface are added together; only the difference between
				// two calls is used, so the absolute totals don't matter.
				errPkts_sum += errPkts + droppedPkts;
			}
		}
        return errPkts_sum;
	}

	private void getWiFiInfo() {
		Log.d("WIFITest", "getWiFiInfo");
		wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiInf = wm.getConnectionInfo();
		ConnectivityManager cm = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = cm.getActiveNetworkInfo();
		boolean WiFiConnected = (networkinfo != null && networkinfo
				.isConnected());

		if(WiFiConnected){
			int ip = wifiInf.getIpAddress();
			if(ip == 0)	isPass = false;	
			// getIpAddress holds the first octet in the lowest byte, so the bytes are printed from
			// low to high: 0x0501A8C0 yields 192.168.1.5.
			WiFiIP = String
					.format("%d.%d.%d.%d", (ip >> 0 & 0xff),
							(ip >> 8 & 0xff),
							(ip >> 16 & 0xff),
							(ip >> 24 & 0xff));

			// ipinfo.io web server
			new DownloadWebPageTask()
			.execute(new String[] { com.lanlera.PhoneDoctorPlus.util.RESTHelper.serviceUrl("https://ipinfo.io/ip/") });
			
			WiFiMAC = wifiInf.getMacAddress();
			WiFiSSID = wifiInf.getSSID();
			WiFiSpeed = wifiInf.getLinkSpeed();
	
			if(WiFiIP == null || WiFiIP.length() == 0 || WiFiIP.equals("-") || WiFiIP.equals("0.0.0.0"))
				isPass = false;
			else
				isPass = true;
			Log.d("WIFITest", "getWiFiInfo:"+WiFiMAC+","+WiFiSSID+","+Integer.toString(WiFiSpeed));
		} else { //WiFi network not connected
			isPass = false;			
			WiFiIP = "-";
			InternetIP = "-";
			isWaiting = false;
		}
		isWaiting = false;
	}

	/**
	 * Fetches the public address on a background thread and hands it to onPostExecute on the UI
	 * thread, which stores it in InternetIP and calls nextStep.
	 */
	private class DownloadWebPageTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... urls) {
			Log.d("DownloadWebPageTask", "doInBackground");
			String response = "";
			for (String url : urls) {
				DefaultHttpClient client = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(url);
				InputStream content = null;
				try {
					HttpResponse execute = client.execute(httpGet);
					content = execute.getEntity().getContent();
					BufferedReader buffer = new BufferedReader(
							new InputStreamReader(content));
					String s = "";
					while ((s = buffer.readLine()) != null) {
						response += s;
					}
					buffer.close();
					content.close();

				} catch (Exception e) {
					// A failure is only logged, and the response keeps whatever was read so far;
					// an empty or partial reply then fails the pattern.
					e.printStackTrace();
				} finally {
					if (content != null) {
						try {
							content.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Runs on success and failure alike, closing the connections of the client
					// made for this URL.
					client.getConnectionManager().shutdown();
				}
			}
			return response;

		}

		@Override
		protected void onPostExecute(String result) {
			Log.d("DownloadWebPageTask", "onPostExecute:" + result);

			Pattern ipv4Pattern = Pattern
					.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
							+ "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
							+ "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
							+ "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
			Matcher matcher = ipv4Pattern.matcher(result);

			if (result == null || !matcher.matches()) // response error
				InternetIP = "-";
			else
				InternetIP = result;
			isWaiting = false;
			// The finished lookup advances the sequence in addition to the timer's own calls.
			nextStep();
		}
	}

	private void startDetecWiFi() {
		// The null check keeps repeated calls from starting a second polling thread.
		if (wifiThread == null) {
			Log.d("WIFITest", "startDetecWiFi");
			wifiThread = new Thread(wifiRunnable);
			wifiThread.start();
		}
	}

	/**
	 * Without the WiFi feature, the dialog's only button leaves through onBackPressed, which
	 * reports a score of 0 unless isPass was set; otherwise polling of the WiFi switch starts.
	 */
	private void checkWifi() {
		// Check the WiFi feature
		if (Util
				.hasFeature(this, PackageManager.FEATURE_WIFI) == false) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

			alertDialog.setTitle(R.string.LOCALIZE_TEST_NO_SUPPORT_ALERT_TITLE);
			alertDialog.setMessage(R.string.LOCALIZE_TEST_NO_SUPPORT_ALERT);

			alertDialog.setPositiveButton(
					R.string.LOCALIZE_TEST_NO_SUPPORT_ALERT_OK,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							TestView_WiFi.this.onBackPressed();
						}
					});
			AlertDialog dialog = alertDialog.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else {
			startDetecWiFi();
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// In normal mode each 0.1 s tick subtracts 0.1 from 1, so after about ten ticks the
			// step advances and the timer resets to one second.
			if (stepRemainTime <= 0) {
				if(isWaitWifiOn){
					// Waiting for WiFi timed out: jump to the last step
					step = 4;
					nextStep();
				} else {
					stepRemainTime = __STEP_TIME;
					nextStep();
				}
			} else {
				// While waiting for WiFi the runnable sleeps a second per tick, so the 10 set by
				// wifiHandler lasts about ten seconds.
				if(isWaitWifiOn)
					stepRemainTime--;
				else
					stepRemainTime -= 0.1f;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * The loop is chosen from isWaitWifiOn when it starts; the waiting loop switches to 0.1 s
	 * ticks once isWaitWifiOn is cleared.
	 */
	private Runnable myRunnable = new Runnable() {
		@Override
		public void run() {
			if(!isWaitWifiOn){
				while (step <= __ITEM_NUM) {
					handler.sendEmptyMessage(0); // send message to Handler
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
				}
			} else {
				while (step <= __ITEM_NUM) {
					handler.sendEmptyMessage(0); // send message to Handler
					try {
						Thread.sleep(isWaitWifiOn ? 1000 : 100);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
				}
			}
		}
	};

	@Override
	protected void nextStepAction() {
		Log.e("debug", "nextStepAction:"+step);
		if (step > __ITEM_NUM) {
			return;
		}
		// Step 0 samples the error counters and loads the WiFi details, which also starts the
		// public IP lookup; steps 1 to 4 each fill result row step - 1.
		switch (step) {
		case 0:
			errPkts_1 = getErrPkts();
			getWiFiInfo();
			isWaitForAction = true;
			break;
		case 1:
			setTestItemResult(step - 1, R.drawable.checkup_passed_item,
					contentLine[this.step - 1] + " : OK");
			break;
		case 2:
			if (WiFiIP == null || WiFiIP.length() == 0 || WiFiIP.equals("-")
					|| WiFiIP.equals("0.0.0.0")) {
				setTestItemResult(step - 1, R.drawable.checkup_failed_item,
						contentLine[this.step - 1] + " : "
								+ WiFiIP);
			} else {
				setTestItemResult(step - 1, R.drawable.checkup_passed_item,
						contentLine[this.step - 1] + " : "
								+ WiFiIP);
				isPass = true;
			}
			break;
		case 3:
			errPkts_2 = getErrPkts();
			// Appends the public IP to row 2's existing label, then sets that row's result.
			itemText[2].setText(itemText[2].getText() + " : " + InternetIP);
			setTestItemResult(step - 1, R.drawable.checkup_passed_item,
					contentLine[this.step - 1] + " : "
							+ InternetIP);
			break;
		case 4:
			// Compares the two samples: 40 errors at step 0 and 180 at step 3 give 140, over the
			// limit of 100, so item four fails and isPass is cleared.
			if ((errPkts_2 - errPkts_1) >__ERRPKTS_LIMIT) {
				setTestItemResult(step - 1, R.drawable.checkup_failed_item,
						contentLine[this.step - 1] + " : "
								+ getString(R.string.LOCALIZE_3GTEST_ITEM03_ERROR));
				isPass = false;
			} else {
				setTestItemResult(step - 1, R.drawable.checkup_passed_item,
						contentLine[this.step - 1] + " : "
								+ getString(R.string.LOCALIZE_3GTEST_ITEM03_NORMAL));
			}
			// In one-click mode the next button is pressed one second after the last result is
			// shown.
			if(isOneClickTest){
				nextBtn.postDelayed(new Runnable() {
					@Override
					public void run() {
						nextBtn.performClick();
					}
				}, 1000);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Interrupting the timer makes its sleep throw, which ends its loop.
		if (timeThread != null)
			timeThread.interrupt();

		Intent data = new Intent();
		data.putExtra("ITEM_ID", __ITEM_ID);
		// The caller receives the item id with a score of 100 or 0, depending on isPass.
		if (isPass) {
			data.putExtra("SCORE", 100);
		} else {
			data.putExtra("SCORE", 0);
		}
		this.setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected void finishTest() {
		onBackPressed();
	}

	@Override
	protected void setupTestItem() {
		__ITEM_NUM = 4;
		__ITEM_ID = 22;
		// Resource names are built from the prefix, e.g. LOCALIZE_WIFITEST_TABLEHEAD and
		// LOCALIZE_WIFITEST_ITEM01 to LOCALIZE_WIFITEST_ITEM04.
		tableHead = getString(Util.getStringIdentifier(this, __ITEM_PREFIX
				+ "_TABLEHEAD"));
		contentLine = new String[__ITEM_NUM];
		for (int i = 0; i < __ITEM_NUM; i++) {
			contentLine[i] = getString(Util.getStringIdentifier(this,
					__ITEM_PREFIX + "_ITEM0" + Integer.toString(i + 1)));
		}
	}

	@Override
	protected void startTimeThread() {
		// Shares the null check with wifiHandler, so whichever starts timeThread first fixes which
		// loop myRunnable runs.
		if (timeThread == null) {
			timeThread = new Thread(myRunnable);
			timeThread.start();
		}
	}

	@Override
	protected void onGlobalLayout() {
		drawTable();
		warnMsgText.setText(R.string.LOCALIZE_WIFITEST_WARN);
		checkWifi();
	}

	@Override
	protected void onDestroy() {
		if (wifiThread != null)
			wifiThread.interrupt();
		super.onDestroy();
	}

	private Handler wifiHandler = new Handler() {
		public void handleMessage(Message msg) {
			Log.e("debug", "handleMessage");
			// Re-reads the WiFi switch each second on the UI thread, and dims and disables the
			// next button while it is off.
			wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			if (wm!=null && wm.isWifiEnabled() == true) { // Check if WiFi is On              
				warnMsgText.setVisibility(View.GONE);
				nextBtn.setAlpha(1f);
				nextBtn.setEnabled(true);
				// One-click mode clears the wait flag and resets the step time, so a running
				// waiting loop switches to 0.1 s ticks; next is then pressed after a second.
				if(isOneClickTest){
					stepRemainTime = __STEP_TIME;
					isWaitWifiOn = false;
					nextBtn.postDelayed(new Runnable() {
						@Override
						public void run() {
							nextBtn.performClick();
						}
					}, 1000);
				}
			} else {
				warnMsgText.setVisibility(View.VISIBLE);
				nextBtn.setAlpha(0.5f);
				nextBtn.setEnabled(false);
				if(isOneClickTest){
					// Starts the timer in waiting mode with ten seconds, after which the handler
					// jumps to step 4.
					if (timeThread == null) {
						stepRemainTime = 10;
						isWaitWifiOn = true;
						timeThread = new Thread(myRunnable);
						timeThread.start();
					}
				}
			}
			super.handleMessage(msg);
		}
	};

	private Runnable wifiRunnable = new Runnable() {
		@Override
		public void run() {
			// Polls only while step is -1, so the thread ends once the test moves to its first
			// step, or when onDestroy interrupts it.
			while (step == -1) {
				wifiHandler.sendEmptyMessage(0);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
			}
		}
	};

	private View.OnClickListener backPressed = new View.OnClickListener() {
		public void onClick(View v) {
			onBackPressed();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extra defaults to false, which keeps the manual flow.
		isOneClickTest = this.getIntent().getBooleanExtra("isOneClickTesting", false);
	}
}
