/*
 * Reads a status value from Util.getWarrentyBitStatus and reports it as a single-item test through
 * the TestView base class. setupTestItem sets the item count, id and labels; nextStepAction reads
 * the status at step 0 and shows and scores it at step 1; finishTest returns a score of 100 or 0.
 * When the activity is started with isOneClickTesting, the next button is clicked automatically
 * one second after layout and one second after the result, so the test runs without input.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.Util;

public class TestView_KNOX extends TestView {

	private static final float __STEP_TIME = 1.0f;

	int warrantyBitStatus;

	private boolean isPass = true;

	/**
	 * Set from the launching intent; it turns on automatic next-button clicks.
	 */
	private boolean isOneClickTest = false;

	@Override
	protected void setupTestItem() {
		__ITEM_NUM = 1;
		__ITEM_ID = 72;
		tableHead = getString(R.string.LOCALIZE_KNOX_HEADER);
		contentLine = new String[__ITEM_NUM];
		for (int i = 0; i < __ITEM_NUM; i++) {
			contentLine[i] = getString(R.string.LOCALIZE_KNOX_ITEM);
		}
	}

	@Override
	protected void nextStepAction() {
		Log.e("debug", "nextStepAction:" + step);
		// Steps past the single item are ignored.
		if (step > __ITEM_NUM) {
			return;
		}
		isWaitForAction = false;
		switch (step) {
		case 0:
			// The status read here is judged in step 1.
			warrantyBitStatus = Util.getWarrentyBitStatus();
			break;
		case 1:
			if (warrantyBitStatus == 1) {
				setTestItemResult(step - 1, R.drawable.checkup_passed_item,
						contentLine[step - 1]
								+ " : "
								+ getString(R.string.LOCALIZE_COMMON_TEST_NORMAL));
				isPass = true;
			} else if (warrantyBitStatus == 0) {
				setTestItemResult(step - 1, R.drawable.checkup_unknown_item,
						contentLine[step - 1]
								+ " : "
								+ getString(R.string.LOCALIZE_COMMON_TEST_NO_DATA));
				isPass = true;
			} else {
				setTestItemResult(step - 1, R.drawable.checkup_failed_item,
						contentLine[step - 1]
								+ " : "
								+ getString(R.string.LOCALIZE_COMMON_TEST_ABNORMAL));
				isPass = false;
			}
			if (isOneClickTest) {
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
	protected void onGlobalLayout() {
		drawTable();
		if (isOneClickTest) {
			nextBtn.postDelayed(new Runnable() {
				public void run() {
					nextBtn.performClick();
				}
			}, 1000);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		isOneClickTest = intent.getBooleanExtra("isOneClickTesting", false);
	}

	@Override
	protected void finishTest() {
		// The score follows isPass, which is set by the last judged step.
		Intent intent = new Intent();
		intent.putExtra("ITEM_ID", __ITEM_ID);
		if (isPass)
			intent.putExtra("SCORE", 100);
		else
			intent.putExtra("SCORE", 0);
		setResult(RESULT_OK, intent);
		finish();
	}
}
