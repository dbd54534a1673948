/*
 * Scans running processes in a background task, shows them in a list with each one's memory use,
 * and lets the user kill one process or all of them. ProcessInfoAsyncTask reports through
 * ExecuteCallback, whose methods post messages to processScanHandler. The handler fills
 * processInfoMap, drives the loading dialog and, when the scan finishes, sorts the map's values
 * into the adapter and redraws the memory bar. The host calls setViewSize to build the child views
 * and setIsFocus, onResume and onDestroy to control dialogs and rescans. The kill paths remove
 * entries from processInfoMap and post the same finish message so the list is rebuilt from the
 * map.
 */
package com.lanlera.PhoneDoctorPlus.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.base.view.BounceListView;
import com.base.view.Layer;
import com.lanlera.PhoneDoctorPlus.AnalyticsApp;
import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.Util;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProcessListView extends RelativeLayout implements IFragmentCallback{

	/**
	 * Message codes for processScanHandler: a per-process progress report, scan completion (also
	 * used to rebuild the list after kills) and completion of a clean-all.
	 */
	private final int MSG_PROGRESS = 1;
	private final int MSG_FINISH = 2;
	private final int MSG_CLEAN_FINISH = 3;
	/**
	 * Both stay 0 until setViewSize runs; viewHeight then holds the view height plus the tab
	 * height, and every size in initContent and ProcessInfoView is derived from these two.
	 */
	private int viewWidth=0,viewHeight=0;
	
	/**
	 * Gates the loading dialog: showLoadingDialog shows nothing while this is false, and
	 * setIsFocus/onResume react to changes of it.
	 */
	private boolean isFocus=false;
	private DisplayMetrics metrics;
	private TextView totalUsedSystem ;
	private TextView totalUsedUser ;
	private ProgressBar capacityBar;

	private RelativeLayout totalLayout ;			
	private BounceListView processListView;
	private int tabHeight;
	
	private ProcessInfoAdapter adapter;
	private Context context;
	private Activity activity;
	private Fragment parentFragment;
	private ProgressDialog progressDialog,cleanningDialog;
	private ProcessInfoAsyncTask processListInfoAsyncTask;
	/**
	 * Keyed by package name, so a second report for the same package replaces the first;
	 * LinkedHashMap keeps arrival order until the list is sorted on finish.
	 */
	private Map<String, ProcessInfo> processInfoMap;
	
	/**
	 * Both in bytes (the values from Util.getMemInfo times 1024); they keep their last values if a
	 * later memory read returns null.
	 */
	private long totalSize;
	private long totalFreeSize;


	public ProcessListView(Fragment parentFragment) {
		super(parentFragment.getActivity());
		this.context = parentFragment.getActivity();
		this.activity = parentFragment.getActivity();
		this.parentFragment = parentFragment;
		metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		totalLayout = this;
		setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		processInfoMap = new LinkedHashMap<String, ProcessInfo>();

		progressDialog = new ProgressDialog(context);
		// isFocus still holds its default false here, so the dialog is not shown at construction;
		// setIsFocus(true) shows it later if the scan is still running.
		if (isFocus)
			showLoadingDialog();
		 // processScanHandler is a field initializer and already exists here, so callbacks from
		 // the task can post to it from the start.
		 processListInfoAsyncTask = generateProcessInfoAsyncTask();
		processListInfoAsyncTask.execute();

	}



	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * constructs this view; all list, map and dialog updates below run on that thread in posting
	 * order.
	 */
	private Handler processScanHandler = new Handler()
	{

		@Override
		public void handleMessage(Message m) 
		{

			switch(m.what){
			case MSG_PROGRESS:		
				if (m.obj instanceof ProcessInfo) {
					// Adds or replaces the entry for this package; the dialog's progress is then
					// the map size, so duplicate packages do not advance it.
					processInfoMap.put(((ProcessInfo) m.obj).getPackageName(), (ProcessInfo) m.obj);
				}
				updateLoadingDialog();
				break;
			case MSG_FINISH:		
				// processListView only exists after setViewSize has run initContent; before that,
				// a finish only closes the dialog, and the map keeps the data for the next
				// rebuild.
				if(processListView!=null){ 
					List<ProcessInfo> infoList = new ArrayList<ProcessInfo>();
					// Copies the values so the adapter holds its own list; later removals from
					// processInfoMap show only after the next MSG_FINISH.
					infoList.addAll(processInfoMap.values());
					// Sorts by ProcessInfo's natural ordering, so ProcessInfo must be Comparable
					// and its compareTo sets the display order.
					Collections.sort(infoList);

					if(adapter==null){
						adapter = new ProcessInfoAdapter(infoList,context);
						processListView.setAdapter(adapter);
					}
					else{
						adapter.setProcessList(infoList);
						adapter.notifyDataSetChanged();
					}
					refreshCapacityBar();	
				}
				dismissLoadingDialog();
				break;
			case MSG_CLEAN_FINISH:
				// The payload is the Long boxed from cleanSuccess's long argument.
				showCleanSuccessDialog((Long)m.obj);
				break;
			}


		}


	};

	/**
	 * Each scan needs a new task instance because an AsyncTask can be executed only once;
	 * reScanProcess relies on this method for that.
	 */
	private ProcessInfoAsyncTask generateProcessInfoAsyncTask(){
		return new ProcessInfoAsyncTask(context, new ExecuteCallback() {

			@Override
			public void onProgressUpdate(CollectionType type, Object data) {
				Message message = new Message();
				message.what = MSG_PROGRESS;
				message.obj = data;
				processScanHandler.sendMessage(message);
			}

			@Override
			public void onSuccess(CollectionType type, Object data) {
				// Replaces the map built from progress reports with the task's own final map, so
				// the finished list reflects what the task returns rather than what was streamed.
				if (data != null && data instanceof Map) {
					processInfoMap = (Map<String, ProcessInfo>) data;
				}
				Message message = new Message();
				message.what = MSG_FINISH;
				processScanHandler.sendMessage(message);
			}
		}, true);
	}

	private void dismissLoadingDialog(){
		if(progressDialog!=null && progressDialog.isShowing()){
			progressDialog.cancel();
		}
	}

	private void showLoadingDialog(){

		if(progressDialog==null && context!=null){
			progressDialog = new ProgressDialog(context);
		}
		// Shows the dialog only when it is not already up, the view has focus and the activity is
		// still alive, so repeated calls do not stack dialogs.
		if(!progressDialog.isShowing() && isFocus && activity!=null && !activity.isFinishing()){
			Log.d("ProcessListView","showLoadingDialog");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getResources().getString(R.string.LOCALIZE_APP_INFO_CLEAN_DIALOG_LOADING));
			progressDialog.show();
		}
	}

	private void updateLoadingDialog(){
		if (progressDialog != null && progressDialog.isShowing() && processListInfoAsyncTask!=null && activity!=null && !activity.isFinishing()){
			Log.d("ProcessListView","updateLoadingDialog");
			// Max is the task's total app count and progress is the number of distinct packages
			// reported so far, e.g. 37 of 120.
			progressDialog.setMax(processListInfoAsyncTask.getTotalAppCount());
			progressDialog.setProgress(processInfoMap.size());
		}
	}

	private void showCleanSuccessDialog(Long cleanSize){

		// cleanSize is in bytes; the formatted size fills the placeholder in the success message.
		String formatedStr=	Util.formatFileSize(cleanSize);
		String content = String.format(getResources().getString(R.string.LOCALIZE_APP_INFO_CLEAN_SUCCESS_MSG), formatedStr);

		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage(content);

		dialog.setPositiveButton(R.string.LOCALIZE_APP_INFO_CLEAN_DIALOG_CONFIRM, 
				new DialogInterface.OnClickListener() {    

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.cancel();
					}


				});

		dialog.create().show();	

	}

	/**
	 * Splits used memory into processes (sum of PSS) and the rest. Example: total 4,000,000 KB,
	 * free 1,000,000 KB, PSS sum 500,000 KB gives 2,500,000 KB "system" and 500,000 KB "user";
	 * primary progress (2.5M/4M)*100 = 62 and secondary (3M/4M)*100 = 75.
	 */
	private void refreshCapacityBar(){
		long[] memInfo = Util.getMemInfo();
		if (memInfo != null){
			totalSize = memInfo[0] * 1024;
			totalFreeSize = memInfo[1] * 1024;
		}
		long totalCacheSize = 0;
		for (ProcessInfo pinfo : processInfoMap.values()){
			totalCacheSize += pinfo.getTotalPss();
		}
		// getTotalPss values are scaled by 1024 here and in buildView, the same as the memory
		// figures above, so all three are compared in bytes.
		totalCacheSize *= 1024;
		totalUsedSystem.setText(Util.formatFileSize(totalSize - totalFreeSize - totalCacheSize));
		totalUsedUser.setText(Util.formatFileSize(totalCacheSize));
		capacityBar.setMax(100);
		capacityBar.setProgress((int)(((float)(totalSize - totalFreeSize - totalCacheSize) / totalSize) * 100));
		capacityBar.setSecondaryProgress((int)(((float)(totalSize - totalFreeSize) / totalSize) * 100));	
	}

	/**
	 * Posts rather than rebuilding directly, so the list is rebuilt from processInfoMap after the
	 * current click handler returns.
	 */
	private void refreshList(){
		Message message = new Message();
		message.what = MSG_FINISH;
		processScanHandler.sendMessage(message);
	}


	/**
	 * The int overload treats its argument as a string resource id; text size is in dip.
	 */
	protected TextView customizeTextView(int resId, float textSize, int bkColor,int gravity, int textColor){

		TextView textView = new TextView(context);
		textView.setText(resId);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		textView.setBackgroundColor(bkColor);
		textView.setGravity(gravity);
		textView.setTextColor(textColor);
		return textView;


	}

	/**
	 * Same as the resource overload but sets the given text as is.
	 */
	protected TextView customizeTextView(String resId, float textSize, int bkColor,int gravity, int textColor){

		TextView textView = new TextView(context);
		textView.setText(resId);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		textView.setBackgroundColor(bkColor);
		textView.setGravity(gravity);
		textView.setTextColor(textColor);

		return textView;

	}





	/**
	 * Keeps direct references to a row's child views, stored as the row's tag, so a recycled row
	 * can be refilled without walking its hierarchy.
	 */
	class ViewHolder{
		TextView nameView;
		TextView sizeView;
		ImageView iconView;
		ImageView cleanView;
		ViewHolder(	ProcessInfoView view){

			nameView = view.nameText;
			sizeView = view.sizeText;
			iconView= view.iconView;
			RelativeLayout container=view.container;
			cleanView = view.cleanButton;
		}

	}







	class ProcessInfoAdapter extends BaseAdapter{
		private Context context;
		private List<ProcessInfo> processList;



		/**
		 * Shows the list it is given as is; MSG_FINISH hands in a fresh sorted copy each time.
		 */
		ProcessInfoAdapter(List<ProcessInfo> processList,Context context) {
			super();
			this.processList=processList;
			this.context=context;

		}


		@Override
		public int getCount() {

			return processList.size();
		}
		void setProcessList(List<ProcessInfo> processList) {
			this.processList= processList;



		}

		@Override
		public ProcessInfo getItem(int position) {

			return processList.get(position);
		}

		@Override
		public long getItemId(int position) {

			// Positions are the only ids; they are not stable across rebuilds because the list is
			// replaced and re-sorted.
			return position;
		}

		@Override
		public View getView(int itemPosition, View convertView, ViewGroup parent) {
			View view;
			ProcessInfoView infoView;
			// Rows are recycled: a new ProcessInfoView gets its ViewHolder as tag once, and a
			// reused convertView is assumed to be one of these rows with that tag.
			if(convertView==null){

				infoView = new ProcessInfoView(context);

				view = infoView;
				ViewHolder viewHolder=new ViewHolder(infoView);
				view.setTag(viewHolder);

			}
			else{
				view=convertView;
			}
			ViewHolder viewHolder=(ViewHolder)view.getTag();

			ProcessInfo info= this.getItem(itemPosition);
			buildView(viewHolder,info);

			return view;
		}

		private void buildView(ViewHolder viewHolder,ProcessInfo info){
			// Falls back to the package name when the app name is null.
			viewHolder.nameView.setText(info.getAppName()==null?info.getPackageName():info.getAppName());
			viewHolder.sizeView.setText(Util.formatFileSize(info.getTotalPss()*1024));
			// Tags the clean button with this row's ProcessInfo; cleanSingleClick reads the tag to
			// know which process to kill, and the tag is rewritten each time a recycled row is
			// bound.
			viewHolder.cleanView.setTag(info);
			try {
				// If the package manager does not know the package, the launcher bitmap is shown
				// instead.
				Drawable d = context.getPackageManager().getApplicationIcon(info.getPackageName());
				viewHolder.iconView.setImageDrawable(d);

			} catch (PackageManager.NameNotFoundException e) {
				Bitmap b = Util.readBitMap(context, R.drawable.ic_launcher);
				viewHolder.iconView.setImageBitmap(b);
				e.printStackTrace();	
			}
		}
	}



	private class ProcessInfoView extends LinearLayout {
		TextView nameText;
		TextView sizeText;
		ImageView iconView;
		ImageView cleanButton;
		RelativeLayout container ;


		public ProcessInfoView(Context context) {
			super(context);
			initView(context);

		}

		private void initView(Context context){

			// Row geometry comes from the view size. Example: viewWidth 1000 and viewHeight 1600
			// give margin 20, row 960 by (1600-40)/8 = 195, app icon 136 and clean icon 97.
			int rowLayoutMargin = viewWidth / 50;
			int infoWidth = viewWidth - 2 * rowLayoutMargin;

			int infoHight =(viewHeight - 2 * rowLayoutMargin)/8;
			int buttonSize =(int) (infoHight * 0.7);
			int cleanSize = (int) (infoHight * 0.5);

			container = new RelativeLayout(context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(infoWidth,infoHight);
			params.leftMargin=rowLayoutMargin;
			params.topMargin= rowLayoutMargin;
			ProcessInfoView.this.addView(container,params);

			params = new LinearLayout.LayoutParams(infoWidth,infoHight);	
			params.leftMargin=rowLayoutMargin;
			params.topMargin=rowLayoutMargin;

			ImageView bkImgView =new ImageView(context);
			bkImgView.setImageBitmap(Util.readBitMap(context, R.drawable.overview_test_block_bg));
			bkImgView.setScaleType(ScaleType.FIT_XY);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
			container.addView(bkImgView,lp);


			ImageView appIconView =iconView = new ImageView(context);
			appIconView.setScaleType(ScaleType.FIT_CENTER);
			lp = new RelativeLayout.LayoutParams(buttonSize,buttonSize);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);

			lp.topMargin=(int)(metrics.density*10)/2;
			lp.leftMargin=(int)(metrics.density*10);		
			container.addView(appIconView, lp);



			// Whatever width remains after margins and both icons goes to the text: with the
			// example above 1000 - 80 - 136 - 97 = 687.
			int textMaxWidth = viewWidth - rowLayoutMargin*4 - buttonSize -cleanSize;
			LinearLayout nameAndSize = new LinearLayout(context);
			lp = new RelativeLayout.LayoutParams(textMaxWidth, infoHight - 2*rowLayoutMargin);
			lp.leftMargin= buttonSize + 2*rowLayoutMargin;
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			nameAndSize.setOrientation(VERTICAL);

			container.addView(nameAndSize,lp);

			nameText =new TextView(context);
			nameText.setTextSize(0,Util.getFontSize(metrics, 12));
			nameText.setTextColor(Color.rgb(68, 109, 140));
			nameText.setSingleLine();
			nameText.setEllipsize(TextUtils.TruncateAt.END);
			nameText.setGravity(Gravity.LEFT);	
			LinearLayout.LayoutParams nameAndSizeParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			nameAndSize.addView(nameText,nameAndSizeParam);

			sizeText =new TextView(context);
			sizeText.setTextSize(0,Util.getFontSize(metrics, 9));
			sizeText.setTextColor(Color.rgb(68, 109, 140));
			sizeText.setSingleLine();				
			nameAndSize.addView(sizeText,nameAndSizeParam);

			cleanButton = new ImageView(context);
			cleanButton.setScaleType(ScaleType.FIT_CENTER);
			Bitmap b = Util.readBitMap(context, R.drawable.app_clean);
			cleanButton.setImageBitmap(b);			
			// Every row's clean button shares one listener; the row's identity comes from the tag
			// set in buildView.
			cleanButton.setOnClickListener(cleanSingleClick);
			lp = new RelativeLayout.LayoutParams(cleanSize,cleanSize);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			lp.topMargin=(int)(metrics.density*10)/2;	
			lp.rightMargin=(int)(metrics.density*10);
			// Places the clean button to the right of the app icon and text column by summing
			// their widths with the icon margin.
			lp.leftMargin = (int)(metrics.density*10) + buttonSize + textMaxWidth;
			container.addView(cleanButton, lp);


		}


	}

	private View.OnClickListener cleanSingleClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(v.getTag()!=null && v.getTag() instanceof ProcessInfo){
				killProcess(((ProcessInfo)v.getTag()).getPid(), ((ProcessInfo)v.getTag()).getPackageName());
				String label = String.valueOf(((ProcessInfo)v.getTag()).getTotalPss());
				// Removes the entry before posting the refresh so the rebuilt list no longer shows
				// it; the kill happens first and is not checked for success.
				processInfoMap.remove(((ProcessInfo)v.getTag()).getPackageName());
				refreshList();
				Bundle params = new Bundle(); 
				// Logs a "ProcessPage" analytics event with the package name and its PSS value.
				params.putString("Action", "CleanSingle");
				params.putString("Label", ((ProcessInfo)v.getTag()).getPackageName());
				params.putString("Value", String.valueOf(((ProcessInfo)v.getTag()).getTotalPss()));
				((AnalyticsApp)activity.getApplication()).getFirebaseAnalytics().logEvent("ProcessPage", params);
			}
		}
	};

	private View.OnClickListener cleanAllClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Nothing happens when the map is null or empty, so no confirmation dialog appears for
			// an empty list.
			if(processInfoMap!=null && processInfoMap.size()!=0){
				int totalPss=0;
				for(ProcessInfo pinfo : processInfoMap.values()){
					totalPss+= pinfo.getTotalPss();
				}
				// The KB sum is scaled with a long multiplier so the byte count is computed in
				// long: 300,000 KB gives 307,200,000 bytes.
				long totalCacheSize = totalPss*1024L;
				
				
				String message = String.format(getResources().getString(R.string.LOCALIZE_APP_INFO_KILL_DIALOG_MESSAGE),
						getResources().getString(R.string.app_name),Util.formatFileSize(totalCacheSize));
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.LOCALIZE_APP_INFO_KILL_DIALOG_TITLE)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.LOCALIZE_APP_INFO_CLEAN_DIALOG_CONFIRM, 
						new DialogInterface.OnClickListener() {    
					@Override
					public void onClick(DialogInterface arg0, int arg1) {

						showCleaningDialog();
						// Kills every listed process one by one on this thread, then clears the
						// map so the refresh shows an empty list.
						for(ProcessInfo removeInfo :processInfoMap.values()){
							killProcess(removeInfo.getPid(),removeInfo.getPackageName());
						}
						processInfoMap.clear();
						refreshList();
						Bundle params = new Bundle(); 
						params.putString("Action", "clean");
						params.putString("Label", "All");
						params.putString("Value", String.valueOf(totalCacheSize));
						((AnalyticsApp)activity.getApplication()).getFirebaseAnalytics().logEvent("ProcessPage", params);
						dismissCleaningDialog();
						// Posted after refreshList's message, so the handler rebuilds the list
						// before it shows the success dialog.
						cleanSuccess(totalCacheSize);

					}
				})
				.setNegativeButton(R.string.LOCALIZE_APP_INFO_CLEAN_DIALOG_CANCEL, 
						new DialogInterface.OnClickListener() {						
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.cancel();						
					}
				});	
				builder.show();
			}

		}
	};

	/**
	 * Delivers the cleaned byte count through the handler so the success dialog is shown in queue
	 * order.
	 */
	private void cleanSuccess(long cleanSize){

		Message message = new Message();
		message.what = MSG_CLEAN_FINISH;
		message.obj = cleanSize;
		processScanHandler.sendMessage(message);		
	}

	private View.OnClickListener analyzeClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			reScanProcess();
		}
	};
	
	 


	private void reScanProcess(){

		showLoadingDialog();		
		// A new map drops entries from the previous scan before the new task starts reporting.
		processInfoMap = new LinkedHashMap<String, ProcessInfo>();	 
		processListInfoAsyncTask = generateProcessInfoAsyncTask();
		processListInfoAsyncTask.execute();
	}
	
	private void dismissCleaningDialog(){
		if(cleanningDialog!=null && cleanningDialog.isShowing()){
			cleanningDialog.cancel();
		}

	}

	private void showCleaningDialog(){	
		// A new dialog is created on each call; dismissCleaningDialog closes only the latest one.
		cleanningDialog = new ProgressDialog(context);
		cleanningDialog.setCanceledOnTouchOutside(false);
		cleanningDialog.setCancelable(false);	
		cleanningDialog.setMessage(getResources().getString(R.string.LOCALIZE_APP_INFO_CLEANNING));
		cleanningDialog.show();
	}

	private void killProcess(int pid,String pkgName){

		// Chooses the su-based kill when Util.isDeviceRooted reports root, otherwise the
		// ActivityManager path.
		if (Util.isDeviceRooted()) {
			rootedKill(pid,pkgName);
		} else {
			nonRootedKill(pid,pkgName);
		}

	}


	// Kills the process through su; falls back to the non-root kill on failure
	private void rootedKill(int pid,String pkgName){
    	try {
    	    // Starts a su shell and writes the kill command and an exit to its standard input;
    	    // waitFor blocks the caller until that shell ends.
    	    Process process = Runtime.getRuntime().exec("su");
    	    String cmd = "kill -9 "+pid+"\n";
    	    BufferedWriter os = new BufferedWriter(
    	                   new OutputStreamWriter(process.getOutputStream()),2048);

    	    try {
    	        os.write(cmd);
    	        os.write("exit\n");
    	        os.newLine();
    	        os.flush();
    	        process.waitFor();
    	    } catch (IOException e) {
    	        e.printStackTrace();
    	        // Write failures fall back to the non-root path; the finally block still closes
    	        // the stream and destroys the su process.
    	        nonRootedKill(pid,pkgName);
    	    } finally {
    	        try {
    	            os.close();
    	        } catch (IOException e) {
    	            e.printStackTrace();
    	        }
    	        process.destroy();
    	    }
    	} catch (Exception e) {
    	    e.printStackTrace();
    	    // Catches failures of exec itself and of waitFor (for example interruption), after the
    	    // finally block has run.
    	    nonRootedKill(pid,pkgName);
    	}		
	}
	
	
	/**
	 * Tries three ways in turn: killProcess on the pid, killBackgroundProcesses for the package
	 * (which needs the KILL_BACKGROUND_PROCESSES permission) and a SIGKILL sent to the pid.
	 * Android limits killProcess and sendSignal to processes this app is allowed to kill.
	 */
	private void nonRootedKill(int pid,String pkgName){
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		android.os.Process.killProcess(pid);
		am.killBackgroundProcesses(pkgName);
		android.os.Process.sendSignal(pid, android.os.Process.SIGNAL_KILL);
	}

	/**
	 * Closes both dialogs so neither stays attached after the host is destroyed.
	 */
	@Override
	public void onDestroy() {
		dismissLoadingDialog();
		dismissCleaningDialog();
	}

	@Override
	public void setIsFocus(boolean isFocus) {
		this.isFocus=isFocus;
		if(isFocus){
			// Shows the loading dialog again only while a scan is running; losing focus hides it
			// but does not stop the scan.
			if (processListInfoAsyncTask!=null && processListInfoAsyncTask.getStatus().equals(AsyncTask.Status.RUNNING)){
				showLoadingDialog();
			}			
		}
		else {
			dismissLoadingDialog();

		}

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	@Override
	public void onResume() {
		if(isFocus){
			// Rescans only when focused and the last scan has finished, so a running scan is never
			// started twice.
			if (processListInfoAsyncTask != null && processListInfoAsyncTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
				reScanProcess();
			}
		}		
	}

	@Override
	public void setViewSize(int viewHeight, int tabHeight, int viewWidth) {
		this.viewWidth=viewWidth;
		// Stores the height with the tab included; initContent subtracts tabHeight again when
		// sizing the list.
		this.viewHeight=viewHeight+tabHeight;
		this.tabHeight=tabHeight;
		// initContent adds new child views each time it runs.
		initContent();		
	}
	protected void initContent(){

		// Example with viewWidth 1000, stored viewHeight 1700 and tabHeight 100: margin 20,
		// content width 960, title (1700-40)/14 = 118, bar 33, icon 51, list 1700 - 100 - 33 - 60
		// - 102 - 118 = 1287.
		int rowLayoutMargin = viewWidth / 50;
		int contentWidth = viewWidth - 2 * rowLayoutMargin;
		
		int titleHeight =(viewHeight- 2 * rowLayoutMargin)/14;
		int barHeight =(viewHeight - 2 * rowLayoutMargin)/50;
		int iconHeight =(viewHeight - 2 * rowLayoutMargin)/32;
		int listHeight = viewHeight -tabHeight - barHeight - 3 * rowLayoutMargin - 2 * iconHeight-titleHeight;
		
		processListView = new BounceListView(context);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,listHeight);
		processListView.setDividerHeight(0);
		// The list fills the top listHeight pixels; the layer container below is aligned to the
		// bottom.
		totalLayout.addView(processListView, lp);


		// Primary progress is the system share of memory and secondary progress the total used
		// share, both set by refreshCapacityBar. It is created later in this method than
		// processListView, but both exist before the handler can run, so the MSG_FINISH null check
		// covers it too.
		capacityBar = new ProgressBar(context,null,android.R.attr.progressBarStyleHorizontal);
		capacityBar.setProgressDrawable(getResources().getDrawable(R.drawable.capacity_bar));
		lp = new RelativeLayout.LayoutParams(contentWidth,barHeight);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.bottomMargin= rowLayoutMargin * 2 + titleHeight + iconHeight * 2;
		lp.leftMargin=rowLayoutMargin;

		LinearLayout memoryInfo =new LinearLayout(context);
		lp = new RelativeLayout.LayoutParams(contentWidth,barHeight);
		memoryInfo.setOrientation(LinearLayout.HORIZONTAL);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.bottomMargin= rowLayoutMargin + titleHeight + iconHeight;
		lp.leftMargin=rowLayoutMargin;

		LinearLayout[] memoryColor = new LinearLayout[2];
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(contentWidth/3,iconHeight);
		int[] color={Color.rgb(27, 172, 248),Color.rgb(254, 204, 9)};
		for(int x=0;x<memoryColor.length;x++){
			memoryColor[x] =new LinearLayout(context);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(iconHeight,iconHeight);
			LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,barHeight);
			LinearLayout colorInfo = new LinearLayout(context);
			colorInfo.setOrientation(LinearLayout.HORIZONTAL);
			TextView colorText = new TextView(context);
			ImageView img = new ImageView(context);
			colorText.setTextSize(0,Util.getFontSize(metrics, 8));
			colorText.setTextColor(Color.rgb(68, 109, 140));	
			colorText.setGravity(Gravity.LEFT);
			switch(x){
			case 0:
				img.setBackgroundColor(color[0]);
				colorText.setText(getResources().getString(R.string.LOCALIZE_APP_INFO_MEMORY_USED_SYSTEM));
				break;
			case 1:
				img.setBackgroundColor(color[1]);
				colorText.setText(getResources().getString(R.string.LOCALIZE_APP_INFO_MEMORY_USED_USER));
				break;
			}
			memoryColor[x].addView(img,p);
			tp.leftMargin=rowLayoutMargin;
			memoryColor[x].addView(colorText,tp);
			memoryInfo.addView(memoryColor[x], params); 	
		}

		LinearLayout capacityInfo =new LinearLayout(context);
		lp = new RelativeLayout.LayoutParams(contentWidth,barHeight);
		capacityInfo.setOrientation(LinearLayout.HORIZONTAL);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.bottomMargin= rowLayoutMargin + titleHeight;
		lp.leftMargin=rowLayoutMargin + iconHeight + rowLayoutMargin;

		Layer layerContainer = new Layer(context,viewWidth,viewHeight - (viewHeight - rowLayoutMargin * 3 - titleHeight - barHeight - iconHeight * 2-tabHeight));
		layerContainer.addLayer(capacityBar,100,100, 880, 50);
		// The bottom area's height is what the list and the tab leave: with the example above 1700
		// - 1287 - 100 = 313.
		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,viewHeight - listHeight - tabHeight);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		totalLayout.addView(layerContainer,lp);


		ImageView appIcon =new  ImageView(context);
		appIcon.setBackgroundColor(context.getResources().getColor(R.color.capacityUsed));
		TextView textView = customizeTextView(getResources().getString(R.string.LOCALIZE_APP_INFO_TOTAL_USED), 14, 0, Gravity.LEFT,Color.DKGRAY);
		layerContainer.addSquareLayer(appIcon,100, 380, 60);
		layerContainer.addLayer(textView,150, 300, 300, LayoutParams.WRAP_CONTENT);
		

		ImageView cacheIcon = new ImageView(context);
		cacheIcon.setBackgroundColor(context.getResources().getColor(R.color.capacityTrash));
		textView = customizeTextView(getResources().getString(R.string.LOCALIZE_APP_INFO_TOTAL_CACHE), 14, 0, Gravity.LEFT,Color.DKGRAY);
		layerContainer.addSquareLayer(cacheIcon,530, 380, 60);
		layerContainer.addLayer(textView,580, 300, 300, LayoutParams.WRAP_CONTENT);

		// Placeholder values that refreshCapacityBar overwrites on every finished scan or refresh.
		totalUsedSystem = customizeTextView("0.0MB", 14, 0, Gravity.LEFT,Color.DKGRAY);
		totalUsedUser = customizeTextView("0.0MB", 14, 0, Gravity.LEFT,Color.DKGRAY);
		layerContainer.addLayer(totalUsedSystem,150, 500, 300, LayoutParams.WRAP_CONTENT);
		layerContainer.addLayer(totalUsedUser,580, 500, 300, LayoutParams.WRAP_CONTENT);
	
		LinearLayout buttonLayout =new LinearLayout(context);
		lp = new RelativeLayout.LayoutParams(contentWidth,titleHeight);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.bottomMargin= rowLayoutMargin;
		lp.leftMargin=rowLayoutMargin;
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT);
		buttonParams.weight=1;
		layoutParams.weight=1;
		buttonParams.rightMargin= rowLayoutMargin;
		layoutParams.leftMargin= rowLayoutMargin;
		Button buttonTemp = new Button(context);
		buttonTemp.setText(getResources().getString(R.string.LOCALIZE_APP_INFO_ANALYZE));
		buttonTemp.setTextColor(Color.DKGRAY);
		buttonTemp.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		buttonTemp.setBackgroundResource(R.drawable.button_app_tab);
		// The analyze button starts a fresh scan through reScanProcess.
		buttonTemp.setOnClickListener(analyzeClick);			
		layerContainer.addLayer(buttonTemp,100, 750, 390, 420);
		
		buttonTemp = new Button(context);
		buttonTemp.setText(getResources().getString(R.string.LOCALIZE_APP_INFO_CLEAN));
		buttonTemp.setTextColor(Color.DKGRAY);
		buttonTemp.setBackgroundResource(R.drawable.button_app_tab);
		buttonTemp.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		// The clean button opens the clean-all confirmation, which kills every listed process.
		buttonTemp.setOnClickListener(cleanAllClick);			
		layerContainer.addLayer(buttonTemp,590, 750, 390, 420);
	}

}
