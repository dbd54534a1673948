package com.lanlera.PhoneDoctorPlus.TestView;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.Util;

import java.util.HashSet;

/**
 * Bluetooth test, item 24. Rows: (1) the radio is on, (2) the adapter name can be read, (3) a
 * device discovery can be run; the number of devices seen is shown. Passes when the radio is on
 * and the discovery starts. Next is enabled only while Bluetooth is on (1 s poll); in one-click
 * mode the screen waits 10 s for the radio, then jumps to the last step.
 */
public class TestView_Bluetooth extends TestView {
	private static final String __ITEM_PREFIX = "LOCALIZE_BLUETOOTHTEST";

	/** How long (sec) the radio may take to be switched on in one-click mode. */
	private static final int __WAIT_ON_TIME = 10;
	/** How long (ms) a discovery may run before its result is taken. */
	private static final long __SCAN_TIME = 12000;
	private static final long __POLL_TIME = 1000;

	private BluetoothAdapter adapter;
	private boolean isOneClickTest = false;
	private boolean isPass = false;

	private boolean isOn = false;
	private String btName = "-";
	private boolean isDiscoveryStarted = false;
	private boolean isScanEnd = false;
	private final HashSet<String> foundDevices = new HashSet<String>();
	private boolean isReceiverRegistered = false;

	private int waitOnRemainTime = __WAIT_ON_TIME;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device != null)
					foundDevices.add(device.getAddress());
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				scanEnd();
			}
		}
	};

	/** Polls the radio while the test has not started: Next is enabled only while it is on. */
	private final Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {
			if (step != -1 || isFinishing())
				return;
			if (adapter != null && adapter.isEnabled()) {
				warnMsgText.setVisibility(View.GONE);
				setNextBtnEnable(true);
				if (isOneClickTest) {
					// In one-click mode the next button is pressed after one second.
					nextBtn.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (step == -1)
								nextBtn.performClick();
						}
					}, 1000);
					return;
				}
			} else {
				warnMsgText.setVisibility(View.VISIBLE);
				setNextBtnEnable(false);
				if (isOneClickTest && --waitOnRemainTime <= 0) {
					// Waiting for the radio timed out: jump to the last step
					step = __ITEM_NUM;
					nextStep();
					return;
				}
			}
			handler.postDelayed(this, __POLL_TIME);
		}
	};

	private final Runnable scanTimeout = new Runnable() {
		@Override
		public void run() {
			scanEnd();
		}
	};

	private void scanEnd() {
		if (isScanEnd || step != 3)
			return;
		isScanEnd = true;
		handler.removeCallbacks(scanTimeout);
		try {
			if (adapter != null && adapter.isDiscovering())
				adapter.cancelDiscovery();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		nextStep();
	}

	private void checkBluetooth() {
		if (Util.hasFeature(this, PackageManager.FEATURE_BLUETOOTH) == false || adapter == null) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(R.string.LOCALIZE_TEST_NO_SUPPORT_ALERT_TITLE);
			alertDialog.setMessage(R.string.LOCALIZE_TEST_NO_SUPPORT_ALERT);
			alertDialog.setPositiveButton(R.string.LOCALIZE_TEST_NO_SUPPORT_ALERT_OK,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							TestView_Bluetooth.this.onBackPressed();
						}
					});
			AlertDialog dialog = alertDialog.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else {
			handler.post(pollRunnable);
		}
	}

	@Override
	protected void nextStepAction() {
		Log.e("debug", "nextStepAction:" + step);
		if (step > __ITEM_NUM) {
			return;
		}
		switch (step) {
		case 0:
			isOn = adapter != null && adapter.isEnabled();
			if (isOn) {
				try {
					btName = adapter.getName();
				} catch (SecurityException e) {
					e.printStackTrace();
				}
			}
			break;
		case 1:
			setTestItemResult(step - 1, isOn ? SUCCESS_PIC : FAILED_PIC, contentLine[step - 1] + " : "
					+ getString(isOn ? R.string.LOCALIZE_COMMON_TEST_NORMAL : R.string.LOCALIZE_COMMON_TEST_ABNORMAL));
			break;
		case 2:
			if (btName == null || btName.length() == 0)
				btName = "-";
			setTestItemResult(step - 1, btName.equals("-") ? UNKNOWN_PIC : SUCCESS_PIC,
					contentLine[step - 1] + " : " + btName);
			// The discovery runs while step 3 waits; its end (or the time limit) moves on.
			if (isOn) {
				try {
					IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
					filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
					registerReceiver(discoveryReceiver, filter);
					isReceiverRegistered = true;
					isDiscoveryStarted = adapter.startDiscovery();
				} catch (SecurityException e) {
					e.printStackTrace();
					isDiscoveryStarted = false;
				}
			}
			if (isDiscoveryStarted) {
				isWaitForAction = true;
				handler.postDelayed(scanTimeout, __SCAN_TIME);
			}
			break;
		case 3:
			isPass = isOn && isDiscoveryStarted;
			if (isDiscoveryStarted)
				setTestItemResult(step - 1, SUCCESS_PIC, contentLine[step - 1] + " : " + foundDevices.size());
			else
				setTestItemResult(step - 1, FAILED_PIC, contentLine[step - 1] + " : "
						+ getString(R.string.LOCALIZE_COMMON_TEST_ABNORMAL));
			if (isOneClickTest) {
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
	protected void finishTest() {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		handler.removeCallbacksAndMessages(null);
		Intent data = new Intent();
		data.putExtra("ITEM_ID", __ITEM_ID);
		data.putExtra("SCORE", isPass ? 100 : 0);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected void setupTestItem() {
		__ITEM_NUM = 3;
		__ITEM_ID = 24;
		tableHead = getString(Util.getStringIdentifier(this, __ITEM_PREFIX + "_TABLEHEAD"));
		contentLine = new String[__ITEM_NUM];
		for (int i = 0; i < __ITEM_NUM; i++) {
			contentLine[i] = getString(Util.getStringIdentifier(this,
					__ITEM_PREFIX + "_ITEM0" + Integer.toString(i + 1)));
		}
	}

	@Override
	protected void onGlobalLayout() {
		drawTable();
		warnMsgText.setText(R.string.LOCALIZE_BLUETOOTHTEST_WARN);
		checkBluetooth();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		adapter = BluetoothAdapter.getDefaultAdapter();
		isOneClickTest = getIntent().getBooleanExtra("isOneClickTesting", false);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		if (isReceiverRegistered) {
			unregisterReceiver(discoveryReceiver);
			isReceiverRegistered = false;
		}
		try {
			if (adapter != null && adapter.isDiscovering())
				adapter.cancelDiscovery();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
}
