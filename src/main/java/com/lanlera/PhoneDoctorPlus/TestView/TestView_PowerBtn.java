/*
 * Runs a single-item check of the power button. In step 0 a short or long press of the power key
 * sets isPass; in step 1 a screen-on or screen-off broadcast does the same. Either one zeroes
 * stepRemainTime so the next tick advances at once. A background thread posts a tick every 100 ms
 * to handler, which counts 10 seconds down and then calls the inherited nextStep, so with no press
 * the step still ends by timeout. The result leaves as ITEM_ID 30 with SCORE 100 or 0, from
 * finishTest or the back key.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.Util;

public class TestView_PowerBtn extends TestView {
	private static final String __ITEM_PREFIX = "LOCALIZE_SLEEPBTNTEST";
	/**
	 * Length of each step in seconds; handler removes 0.1 per tick, so a step lasts about 100
	 * ticks of 100 ms.
	 */
	private static final float __STEP_TIME = 10; // 10 sec
	
	/**
	 * Decides SCORE 100 or 0 and which icon step 1 shows.
	 */
	private boolean isPass = false;
	/**
	 * Shared by the handler, the key handlers and the receiver; setting it to 0 makes the next
	 * tick end the step early.
	 */
	private float stepRemainTime = __STEP_TIME;
	private boolean isOneClickTest = false;
	private Thread timeThread = null;
	
	/**
	 * Created without a looper argument, so it runs on the activity's thread, not on timeThread.
	 * Example: 10 minus 0.1 per tick reaches 0 after about 100 ticks (float steps may add one);
	 * the next tick then resets to 10 and advances.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if( stepRemainTime<=0 ) {
				stepRemainTime = __STEP_TIME;
				nextStep();
			}
			else
				stepRemainTime -= 0.1f;
			super.handleMessage(msg);
		}
	};
	
	private Runnable myRunnable = new Runnable() {
		public void run() {
			// The loop ends when step passes __ITEM_NUM or the thread is interrupted.
			while (step<=__ITEM_NUM) {
				// The thread only posts; all counting and state changes happen in the handler.
				handler.sendEmptyMessage(0);
				try { Thread.sleep(100); } 
				catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
			}
		}
	};
	
	/**
	 * Both onBackPressed and onDestroy call this, so the second call finds the receiver already
	 * gone; Android then throws IllegalArgumentException, which is caught and logged here.
	 */
	private void unregisterReceiver()
	{
		try{
		unregisterReceiver( screenRecv );
		} catch(IllegalArgumentException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Fires for screen off and screen on alike, but counts as a press only during step 1.
	 */
	private BroadcastReceiver screenRecv = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if( step==1 ) {
				isPass = true;
				stepRemainTime = 0;
			}
		}
	};	
	
	@Override
	protected void setupTestItem() {
		// One item, so contentLine holds one line and step 1 is the last step.
		__ITEM_NUM = 1;
		__ITEM_ID = 30;
		tableHead = this.getString(Util.getStringIdentifier(this, __ITEM_PREFIX+"_TABLEHEAD"));
		contentLine = new String[__ITEM_NUM];
		for( int i=0 ; i<__ITEM_NUM ; i++ ) {
			// Keys are the prefix plus "_ITEM0" plus the 1-based index, e.g. i=0 gives
			// LOCALIZE_SLEEPBTNTEST_ITEM01.
			contentLine[i] = this.getString(Util.getStringIdentifier(
					this, __ITEM_PREFIX+"_ITEM0"+Integer.toString(i+1)));
		}
	}
	
	@Override
	protected void startTimeThread() {
		// The guard keeps repeated calls from starting a second ticking thread.
		if( timeThread == null ) {
			timeThread = new Thread(myRunnable);
			timeThread.start();
		}
	}
	
	@Override
	protected void finishTest() {
		// Reports the result like onBackPressed, but leaves unregistering the receiver to
		// onDestroy.
		Intent intent = new Intent();
		intent.putExtra("ITEM_ID", __ITEM_ID);
		if( isPass )
			intent.putExtra("SCORE", 100);
		else
			intent.putExtra("SCORE", 0);
		this.setResult(RESULT_OK, intent);
		this.finish();
	}
	
	@Override
	protected void nextStepAction() {
		Log.e("debug", "nextStepAction:"+step);
		// Steps past the last item do nothing.
		if( step>__ITEM_NUM )
			return;
		
		// Cleared first so that only step 0 keeps waiting for user action.
		isWaitForAction = false;
		
		switch(step) {
		case 0:
			isWaitForAction = true; // waiting for the check of the screen on/off
			break;
		case 1:
			// Row index is step-1, so step 1 fills row 0 with the passed or failed icon and its
			// text.
			if( !isPass )
				setTestItemResult(step-1, R.drawable.checkup_failed_item, contentLine[step-1]);
			else
				setTestItemResult(step-1, R.drawable.checkup_passed_item, contentLine[step-1]);
			
			// In one-click mode the next button is clicked after 1000 ms, so the test moves on
			// without a tap.
			if( isOneClickTest ) {
				nextBtn.postDelayed(new Runnable() {
					public void run() {
						nextBtn.performClick();
					}
				}, 1000);
			}
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Stops the receiver and the ticking before the activity finishes.
		unregisterReceiver();
		if( timeThread!=null )
			timeThread.interrupt();
		Intent intent = new Intent();
		intent.putExtra("ITEM_ID", __ITEM_ID);
		// Back still reports the current result: a press already seen scores 100.
		if( isPass )
			intent.putExtra("SCORE", 100);
		else
			intent.putExtra("SCORE", 0);
		this.setResult(RESULT_OK, intent);
		this.finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		
		// Read from the caller's intent; false when absent.
		isOneClickTest = getIntent().getBooleanExtra( "isOneClickTesting", false );
		
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(screenRecv, filter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver();
	}
	
	@Override
	protected void onGlobalLayout() {
		drawTable();
		
		if( isOneClickTest ) {
			// Same 1 s auto-click as in step 1, so one-click mode also starts the test without a
			// tap.
			nextBtn.postDelayed(new Runnable() {
				public void run() {
					nextBtn.performClick();
				}
			}, 1000);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The switch only logs the key name; the result is decided below.
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_UNKNOWN:
			Log.i("PWRBTNTest", "KEYCODE_UNKNOWN");
			break;
		case KeyEvent.KEYCODE_MENU:
			Log.i("PWRBTNTest", "KEYCODE_MENU");
			break;
		case KeyEvent.KEYCODE_HOME:
			Log.i("PWRBTNTest", "KEYCODE_HOME");
			break;
		case KeyEvent.KEYCODE_BACK:
			Log.i("PWRBTNTest", "KEYCODE_BACK");
			break;
		case KeyEvent.KEYCODE_VOLUME_MUTE:
			Log.i("PWRBTNTest", "KEYCODE_VOLUME_MUTE");
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			Log.i("PWRBTNTest", "KEYCODE_VOLUME_UP");
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			Log.i("PWRBTNTest", "KEYCODE_VOLUME_DOWN");
			break;
		case KeyEvent.KEYCODE_POWER:
			Log.i("PWRBTNTest", "KEYCODE_POWER");
			break;
		case KeyEvent.KEYCODE_SETTINGS:
			Log.i("PWRBTNTest", "KEYCODE_SETTINGS");
			break;
		case KeyEvent.KEYCODE_APP_SWITCH:
			Log.i("PWRBTNTest", "KEYCODE_APP_SWITCH");
			break;
		default :
			Log.i("PWRBTNTest", "KEYCODE : "+ keyCode);
			break;
		}	
	
		// Only a power key in step 0 counts. Other keys are logged and, like this one, consumed by
		// returning true, except back, which goes to the default handling.
		if( step==0 && keyCode==KeyEvent.KEYCODE_POWER ) {
			isPass = true;
			stepRemainTime = 0;
		}

		if( keyCode==KeyEvent.KEYCODE_BACK )
			return super.onKeyDown(keyCode, event);
		return true;
	}
	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_UNKNOWN:
			Log.i("PWRBTNTest", "Long KEYCODE_UNKNOWN");
			break;
		case KeyEvent.KEYCODE_MENU:
			Log.i("PWRBTNTest", "Long KEYCODE_MENU");
			break;
		case KeyEvent.KEYCODE_HOME:
			Log.i("PWRBTNTest", "Long KEYCODE_HOME");
			break;
		case KeyEvent.KEYCODE_BACK:
			Log.i("PWRBTNTest", "Long KEYCODE_BACK");
			break;
		case KeyEvent.KEYCODE_VOLUME_MUTE:
			Log.i("PWRBTNTest", "Long KEYCODE_VOLUME_MUTE");
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			Log.i("PWRBTNTest", "Long KEYCODE_VOLUME_UP");
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			Log.i("PWRBTNTest", "Long KEYCODE_VOLUME_DOWN");
			break;
		case KeyEvent.KEYCODE_POWER:
			Log.i("PWRBTNTest", "Long KEYCODE_POWER");
			break;
		case KeyEvent.KEYCODE_SETTINGS:
			Log.i("PWRBTNTest", "Long KEYCODE_SETTINGS");
			break;
		case KeyEvent.KEYCODE_APP_SWITCH:
			Log.i("PWRBTNTest", "Long KEYCODE_APP_SWITCH");
			break;
		default :
			Log.i("PWRBTNTest", "Long KEYCODE : "+ keyCode);
			break;
		}	
	
		// A long press of power in step 0 counts like a short one.
		if( step==0 && keyCode==KeyEvent.KEYCODE_POWER ) {
			isPass = true;
			stepRemainTime = 0;
		}

		// Every long press is consumed, back included.
		return true;
	}
}
