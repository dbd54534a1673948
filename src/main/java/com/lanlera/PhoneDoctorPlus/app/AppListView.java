/*
 * Shows installed apps with their size and cache, a bar of used space against cache, and buttons
 * to rescan or clear caches. A background AppInfoAsyncTask fills appInfoMap, keyed by package
 * name. Its callbacks, the package-stats observer and the cache-clear path post messages to
 * appScanHandler, which rebuilds the sorted adapter list and capacity bar, advances the progress
 * dialog or shows the cleanup result. The host fragment must call setViewSize before rows can
 * appear, because the list and every row size come from the dimensions it stores. The host also
 * forwards focus, resume, destroy and activity results through IFragmentCallback.
 */
package com.lanlera.PhoneDoctorPlus.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.base.view.BounceListView;
import com.base.view.Layer;
import com.gun0912.tedpermission.PermissionListener;
import com.lanlera.PhoneDoctorPlus.AnalyticsApp;
import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.Util;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppListView extends RelativeLayout implements IFragmentCallback {

	/**
	 * Message codes for appScanHandler: a scan progress tick, a list rebuild, and a cleanup result
	 * whose freed size travels in msg.obj as a Long.
	 */
	private final int MSG_PROGRESS =1;
    private final int MSG_FINISH =2;
    private final int MSG_CLEAN_FINISH =3;
	/**
	 * External storage totals from Util; refreshCapacityBar reads them again before each redraw of
	 * the bar.
	 */
	private long totalSize;
	private long totalFreeSize;
	/**
	 * Scan results keyed by package name. The reference itself is replaced by onSuccess,
	 * analyzeClick and onResume rather than edited in place.
	 */
	private Map<String, AppInfo> appInfoMap;
	private RelativeLayout totalLayout;
	private BounceListView appListView;
	private AppInfoAdapter adapter;
	private TextView totalCacheText;
	private TextView totalUsedText;
	private ProgressBar capacityBar;
	private Activity activity;
	private ProgressDialog cleanningDialog;
	private ProgressDialog progressDialog;
	private Context context;
	private final int REQUEST_CODE_APP_INFO = 100;
	/**
	 * Package whose details page was opened last, so onActivityResult knows which entry to measure
	 * again.
	 */
	private String selectAppPackageName;
    private boolean isFocus;
    private AppInfoAsyncTask appInfoAsyncTask;
    private int mainColor;
    private final int REQUEST_CODE_UNINSTALL_PACKAGE = 102;
    /**
     * Static, so it is shared by every instance; onDestroy clears it, and buildView consults it
     * when an icon lookup fails.
     */
    private static String uninstallPackage;
	private Fragment parentFragment;
	/**
	 * Zero until setViewSize runs; initContent and every AppInfoView derive their pixel sizes from
	 * these.
	 */
	private int viewWidth=0;
	private int viewHeight=0;
	private int tabHeight;
	private DisplayMetrics metrics;
	protected float xRatio;
	protected float yRatio;
	/**
	 * Button height in the 1920-pixel-high reference space, multiplied by yRatio; on a view 960 px
	 * tall including the tab, yRatio is 0.5 and a button is 100 px.
	 */
	private int bottomBtnHeight=200;
	public final float ORI_HEIGHT=1920;
   	public final float ORI_WIDTH=1080;

	/**
	 * Created without an explicit Looper, so it is bound to the thread that constructs this view.
	 * Scan, stats and clean callbacks post here, and that is what lets their results update
	 * widgets.
	 */
	private Handler appScanHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PROGRESS:
                    updateLoadingDialog();
                    break;
                case MSG_FINISH:

                    // appListView exists only after setViewSize has run initContent, which also
                    // creates the text views and bar that refreshCapacityBar uses. If the scan
                    // finishes first, the rows wait for a later MSG_FINISH, such as the one
                    // onResume posts, but the loading dialog still closes.
                    if (appListView!=null&&appInfoMap!=null) {
                    	// A new list is built from the map values on every finish message and
                    	// sorted in AppInfo's own ordering, so the adapter never holds a list that
                    	// the map changes under it.
                    	List<AppInfo> appInfoList = new ArrayList<AppInfo>();
                    	appInfoList.addAll(appInfoMap.values());
                    	Collections.sort(appInfoList);

                    	// The adapter is created once and reused; later finish messages only swap
                    	// its list.
                    	if(adapter==null)
                    	{
                    		adapter = new AppInfoAdapter(context);
                    		appListView.setAdapter(adapter);
                    	}

                    	adapter.setAppList(appInfoList);
                        adapter.notifyDataSetChanged();
                        refreshCapacityBar();
                    }
            		dismissLoadingDialog();

                    break;
                case MSG_CLEAN_FINISH:
                	// obj is the value boxed by cleanSuccess.
                	showCleanSuccessDialog((Long)msg.obj);
                	break;
                default:
                    break;
            }
        }
    };

	/**
	 * Asks for write access to external storage and runs freeAllAppsCache only when it is granted;
	 * a denial leaves the screen unchanged.
	 */
	protected void checkStoragePermission() {

		// 申請權限
		List<String> permissions = new ArrayList<String>();
		permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		PermissionListener permissionlistener = new PermissionListener() {
			@Override
			public void onPermissionGranted() {

				freeAllAppsCache();

			}

			@Override
			public void onPermissionDenied(ArrayList<String> deniedPermissions) {
			}
		};
		Util.checkPermissions(activity, permissions, permissionlistener);

	}

	/**
	 * Construction starts a scan at once. The list views are not built yet, so results wait in
	 * appInfoMap until setViewSize.
	 */
	public AppListView(Fragment parentFragment) {
		super(parentFragment.getActivity());

		this.context = parentFragment.getActivity();
		this.activity = parentFragment.getActivity();
		this.mainColor = ContextCompat.getColor(context, R.color.colorMain);
		this.parentFragment = parentFragment;
		metrics = new DisplayMetrics();
		// The display metrics supply the density used for row margins and the font sizes passed to
		// Util.getFontSize.
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		totalLayout = this;
    	totalLayout.setLayoutParams(new LayoutParams(
    			ViewGroup.LayoutParams.MATCH_PARENT,
    			ViewGroup.LayoutParams.MATCH_PARENT));

        // Initial storage totals; refreshCapacityBar fetches them again before drawing.
        totalFreeSize = Util.getFreeExtSize();
		totalSize = Util.getTotalExtSize();

    	this.appInfoMap = new LinkedHashMap<String, AppInfo>();

    	this.progressDialog = new ProgressDialog(context);

    	if(this.isFocus)
    	  this.showLoadingDialog();

		// An AsyncTask can be executed only once, which is why this scan and each one started by
		// analyzeClick get a new instance from generateAppAsyncTask.
		appInfoAsyncTask = generateAppAsyncTask();

		appInfoAsyncTask.execute();

	}

    /**
     * Runs after the system cache purge. It sums each app's internal plus external cache as the
     * freed amount and zeroes both fields, because the stored sizes would otherwise still show the
     * old cache. For apps at 3 MB + 1 MB and 2 MB + 0, the dialog reports 6 MB. The result message
     * is queued before the refresh, so the dialog appears before the list redraws.
     */
    private void cleanAppListCacheSize()
	{
		long freeSize = 0;

		for(AppInfo appInfo:appInfoMap.values())
		{
			freeSize = freeSize+(appInfo.cacheSize+appInfo.externalCacheSize);
			appInfo.cacheSize = 0;
			appInfo.externalCacheSize = 0;
		}

		cleanSuccess(freeSize);
		refreshList();
	}

	/**
	 * Both callbacks only post messages, so progress and completion are handled on the handler's
	 * thread.
	 */
	private AppInfoAsyncTask generateAppAsyncTask()
	{
		return new AppInfoAsyncTask(context, new ExecuteCallback() {

			@Override
			public void onProgressUpdate(CollectionType type, Object obj) {

				Message msg = new Message();
                msg.what = MSG_PROGRESS;
                appScanHandler.sendMessage(msg);
			}

			@Override
			public void onSuccess(CollectionType type, Object obj) {

				// A LinkedHashMap result passes this test as a HashMap subclass. A null or other
				// result keeps the current map, yet MSG_FINISH is still sent so the loading dialog
				// closes.
				if(obj!=null&&obj instanceof HashMap)
				{
					appInfoMap = (HashMap<String, AppInfo>) obj;
				}

                // 通知列表重新讀取
                Message msg = new Message();
                msg.what = MSG_FINISH;
                appScanHandler.sendMessage(msg);

			}
		});
	}

	/**
	 * Posts rather than showing the dialog directly, because the clean observer can call in from
	 * outside the handler's thread.
	 */
	private void cleanSuccess(long freeSize)
    {

    	Message msg = new Message();
    	msg.what = MSG_CLEAN_FINISH;
    	msg.obj = freeSize;
        appScanHandler.sendMessage(msg);
    }

	/**
	 * Receives the answer to the reflected getPackageSizeInfo call. Failed or null results, and
	 * packages not already listed, are dropped. The redraw goes through refreshList so it runs on
	 * the handler's thread.
	 */
	private class PackageStatsObserver extends IPackageStatsObserver.Stub {
        @Override
        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
        	if(pStats!=null&&succeeded&&appInfoMap.containsKey(pStats.packageName))
        	{
        		AppInfo appInfo = appInfoMap.get(pStats.packageName);
        		appInfo.setPackageStats(pStats);
        		refreshList();
        	}
        }
    }

    /**
     * Rows come from a list that setAppList replaces as a whole; notifyDataSetChanged must follow
     * each swap, and MSG_FINISH does both.
     */
    class AppInfoAdapter extends BaseAdapter {

		private Context context;
		private List<AppInfo> appList;

		AppInfoAdapter(Context context) {
			this.context = context;
			appList = new ArrayList<AppInfo>();
		}

		void setAppList(List<AppInfo> appList) {
			this.appList = appList;
		}

		@Override
		public int getCount() {
			return appList.size();
		}

		@Override
		public AppInfo getItem(int position) {

			return appList.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		/**
		 * Recycles rows: a new AppInfoView stores its ViewHolder in its tag, and a reused
		 * convertView hands that holder back, so buildView only rebinds data.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = null;
			AppInfoAdapter.ViewHolder holder;

			if (convertView == null) {
				AppInfoView appInfoView = new AppInfoView(context);
				view = appInfoView;
				holder = new AppInfoAdapter.ViewHolder(appInfoView);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (AppInfoAdapter.ViewHolder) view.getTag();
			}

			buildView(holder ,getItem(position));

			return view;
		}

		/**
		 * The size column adds code and data, internal and external, and cache is shown on its
		 * own; 40 MB code, 10 MB data and 2 MB external data show as 52 MB. The container's tag
		 * carries the AppInfo that informationClick reads back.
		 */
		private void buildView(AppInfoAdapter.ViewHolder holder, AppInfo appInfo)
		{
			holder.nameText.setText(appInfo.getAppName());
			holder.sizeText.setText(Util.formatFileSize(appInfo.codeSize + appInfo.dataSize + appInfo.externalCodeSize
					+ appInfo.externalDataSize));
			holder.cacheText.setText(Util.formatFileSize(appInfo.cacheSize + appInfo.externalCacheSize));
			holder.systemAppText.setText(appInfo.isSystemApp()?context.getResources().getString(R.string.LOCALIZE_APP_INFO_YES):
				context.getResources().getString(R.string.LOCALIZE_APP_INFO_NO));

			holder.containerLayout.setTag(appInfo);
			holder.containerLayout.setOnClickListener(informationClick);

			// The icon lookup fails for a package that is no longer installed; the catch logs it
			// and the row is still returned.
			try {
				Drawable drawable = context.getPackageManager().getApplicationIcon(appInfo.packageName);
				holder.iconView.setImageDrawable(drawable);
			} catch (PackageManager.NameNotFoundException e) {

				if(appInfoMap!=null&&appInfoMap.containsKey(uninstallPackage))
				{
					appInfoMap.remove(appInfo.packageName);
					refreshList();
				}

				e.printStackTrace();
			}
		}


        /**
         * Keeps references to one AppInfoView's widgets so rebinding does not search the view
         * tree.
         */
        class ViewHolder {

            TextView nameText;
            TextView sizeText;
            TextView cacheText;
            TextView systemAppText;
            ImageView iconView;
            RelativeLayout containerLayout;

            ViewHolder(AppInfoView v) {

                nameText = v.nameText;
                sizeText = v.sizeText;
                cacheText = v.cacheText;
                systemAppText = v.systemAppText;
                iconView = v.iconView;
                containerLayout = v.containerLayout;
            }
        }
    }

    /**
     * One list row built in code and sized from viewWidth and viewHeight. It is only created once
     * the adapter exists, which requires appListView and therefore a prior setViewSize.
     */
    private class AppInfoView extends LinearLayout {

        TextView nameText;
        TextView sizeText;
        TextView cacheText;
        TextView systemAppText;
        TextView spareText;
        ImageView iconView;
        RelativeLayout containerLayout;

        public AppInfoView(Context context) {

            super(context);

            initView(context);

        }


        /**
         * Each row is a sixth of the view height less the margins. With viewWidth 1080 and
         * viewHeight 1750, marginSpace is 21, the row is 1038 by 284, the icon is 142 square and
         * the name strip is 81 high.
         */
        private void initView(Context context)
        {
        	setBackgroundResource(0);

        	// From API 26, the size and cache captions are hidden and the detail block shifts
        	// right by half an icon and leaves an icon-wide right margin, keeping only the
        	// system-app pair.
        	boolean enableOption = Build.VERSION.SDK_INT>=26;

        	int marginSpace = viewWidth/50;
    		int w=viewWidth-(marginSpace*2);
    		int h=(viewHeight-(marginSpace*2))/6;
    		int iconSize=(int)(h*0.5);
    		int nameHeight=(int)(h/3.5f);

    		containerLayout = new RelativeLayout(context);
    		containerLayout.setBackgroundResource(R.drawable.bg_c_gray);

    		LinearLayout.LayoutParams pLayout=new LinearLayout.LayoutParams(
    				w, h);

    		pLayout.leftMargin=marginSpace;
    		pLayout.topMargin=marginSpace;
    		this.addView(containerLayout,pLayout);

    		LinearLayout.LayoutParams pRel=new LinearLayout.LayoutParams(
    				w, h);

    		pRel.leftMargin=marginSpace;
    		pRel.topMargin=marginSpace;

    		iconView=new ImageView(context);
    		iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);

    		RelativeLayout.LayoutParams pIconView=new RelativeLayout.LayoutParams(
    				iconSize, iconSize);

    		pIconView.addRule(RelativeLayout.CENTER_VERTICAL);
    		pIconView.topMargin=(int)(10*metrics.density)/2;
    		pIconView.leftMargin=(int)(10*metrics.density);

    	 	containerLayout.addView(iconView,pIconView);

    		nameText = new TextView(context);
    		nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.getFontSize(metrics,11));
    		nameText.setTextColor(0xff446d8c);
    		nameText.setSingleLine();
    		nameText.setEllipsize(TextUtils.TruncateAt.END);
    		nameText.setGravity(Gravity.CENTER);
    		RelativeLayout.LayoutParams pName=new RelativeLayout.LayoutParams(
    				RelativeLayout.LayoutParams.MATCH_PARENT, nameHeight);

    		pName.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    		pName.addRule(RelativeLayout.CENTER_HORIZONTAL);

     		containerLayout.addView(nameText,pName);


    		// Width left for the detail block after four margins, the icon and a small
    		// density-scaled gap; at density 3 with the sizes above it is 1080 - 84 - 142 - 15 =
    		// 839.
    		int releaseW=viewWidth-(marginSpace)*4-iconSize-(int)(10*metrics.density)/2;

    		LinearLayout releaseLayout = new LinearLayout(context);
    		RelativeLayout.LayoutParams pRelease=new RelativeLayout.LayoutParams(
    				releaseW, h-(marginSpace*2)-nameHeight);
    		pRelease.topMargin=nameHeight+(int)(10*metrics.density)/2;

    		if(enableOption)
    		{
 				pRelease.leftMargin=(int)(marginSpace*2+iconSize*1.5f);
    		}
    		else
    		{
 				pRelease.leftMargin=marginSpace*2+iconSize;

    		}

    		pRelease.rightMargin=(int)(10*metrics.density)/2+(enableOption?iconSize*1:0);

    		releaseLayout.setOrientation(VERTICAL);
    		containerLayout.addView(releaseLayout,pRelease);

    		LinearLayout topLayout = new LinearLayout(context);
    		// The same weighted params serve both rows, so the top and bottom rows split the block
    		// height equally.
    		LinearLayout.LayoutParams pTopLayout=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
    		pTopLayout.weight = 1;
    		topLayout.setOrientation(HORIZONTAL);

    		LinearLayout bottomLayout = new LinearLayout(context);
    		bottomLayout.setOrientation(HORIZONTAL);

    		releaseLayout.addView(topLayout,pTopLayout);
    		releaseLayout.addView(bottomLayout,pTopLayout);

    		// Zero width with weight 1 divides each row equally among its label groups.
    		LinearLayout.LayoutParams labelW=new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
    		labelW.weight = 1;

    		LinearLayout topLefLabelLayout = new LinearLayout(context);
    		LinearLayout topRightLabelLayout = new LinearLayout(context);
    		LinearLayout bottomLabelLayout = new LinearLayout(context);
    		topLefLabelLayout.setOrientation(HORIZONTAL);
    		topRightLabelLayout.setOrientation(HORIZONTAL);
    		bottomLabelLayout.setOrientation(HORIZONTAL);

    		topLayout.addView(topLefLabelLayout,labelW);
    		topLayout.addView(topRightLabelLayout,labelW);
    		bottomLayout.addView(bottomLabelLayout,labelW);

    		TextView[] label =new TextView[8];

    		LinearLayout.LayoutParams pLabel=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    		pLabel.weight = 1;

    		if(enableOption)
    		{
    			topLefLabelLayout.setVisibility(GONE);
    			bottomLabelLayout.setVisibility(GONE);
    		}

    		// Indices 0, 2 and 4 get a fixed caption aligned left, and 1, 3 and 5 are kept in
    		// fields for buildView to fill, aligned right, so each caption sits beside its value.
    		for(int i=0;i<label.length;i++)
    		{
    			label[i]= new TextView(context);
    			label[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.getFontSize(metrics,9));
    			label[i].setTextColor(0xff446d8c);
    			label[i].setSingleLine();

    			switch(i)
    			{
    				case 0:label[i].setText(getResources().getString(R.string.LOCALIZE_APP_INFO_SIZE));
    				label[i].setGravity(Gravity.LEFT);
    				topLefLabelLayout.addView(label[i],  pLabel);
    				break;
    				case 1:sizeText=label[i];label[i].setGravity(Gravity.RIGHT);
    				topLefLabelLayout.addView(label[i],  pLabel);
    				break;
    				case 2:label[i].setText(getResources().getString(R.string.LOCALIZE_APP_INFO_SYSTEM_APP));

    				label[i].setGravity(Gravity.LEFT);
    				label[i].setPadding(marginSpace, 0, 0, 0);
    				topRightLabelLayout.addView(label[i],   pLabel);
    				break;
    				case 3:systemAppText=label[i];
    				systemAppText.setGravity(Gravity.RIGHT);
    				topRightLabelLayout.addView(label[i],   pLabel);
    				break;
    				case 4:label[i].setText(getResources().getString(R.string.LOCALIZE_APP_INFO_CACHE_SIZE));
    				label[i].setGravity(Gravity.LEFT);
    				bottomLabelLayout.addView(label[i],   pLabel);
    				break;
    				case 5:cacheText=label[i];
    				label[i].setGravity(Gravity.RIGHT);
    				bottomLabelLayout.addView(label[i],   pLabel);
    				break;
    			}

    		}
        }

    }

	/**
	 * Frees cache in two steps: first it deletes other apps' external cache folders found by path
	 * substitution, then it asks PackageManager through reflection to free storage. The cleaning
	 * dialog is dismissed on each way out: a missing external cache dir, the observer callback, or
	 * a reflection failure.
	 */
	public void freeAllAppsCache() {

		showCleaningDialog();

		File file = context.getExternalCacheDir();
		// Without this app's own external cache dir there is no template path, so nothing is
		// attempted.
		if (null == file) {
			dismissCleaningDialog();
			return;
		}
		String fileDir = file.getAbsolutePath();
		PackageManager packageManager = context.getPackageManager();
		List<ApplicationInfo> packgeList = packageManager.getInstalledApplications(256);
		if (null != packgeList && packgeList.size() > 0) {
			for (ApplicationInfo applicationInfo : packgeList) {
				String packgeName = applicationInfo.packageName;
				// This app's cache path serves as a template: a path of the form .../<this
				// package>/cache becomes .../<other package>/cache. String.replace swaps every
				// occurrence of this package's name in the path.
				String newFileDir = fileDir.replace(context.getPackageName(), packgeName);
				file = new File(newFileDir);
				// Only existing directories are removed; missing folders are skipped without a
				// message.
				if (file.exists() && file.isDirectory()) {
					deleteFile(file);
				}

			}

		}

		Method method;
		try {
			method = packageManager.getClass().getMethod("freeStorageAndNotify", long.class,
					IPackageDataObserver.class);

			// Long.MAX_VALUE asks the system to free as much as it can. Completion arrives on the
			// observer, which closes the dialog and zeroes the listed cache sizes.
			method.invoke(packageManager, Long.MAX_VALUE, new IPackageDataObserver.Stub() {
				@Override
				public void onRemoveCompleted(final String packageName, final boolean succeeded) {

					dismissCleaningDialog();

					cleanAppListCacheSize();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();

			// On API 23 and later the failure is reported with the version warning; below that it
			// is only logged.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				showVersionWarning();
			}
			dismissCleaningDialog();
		}

	}

	/**
	 * Deletes depth first, because File.delete removes only empty directories. It stops and
	 * returns false at the first child that cannot be deleted, so a failed run can leave part of
	 * the tree. A plain file, an empty directory or a directory whose listing is null is deleted
	 * directly.
	 */
	public static boolean deleteFile(File dir) {

		if (dir.isDirectory()) {
			String[] children = dir.list();
			if (children != null && children.length > 0) {
				for (int i = 0; i < children.length; i++) {
					boolean success = deleteFile(new File(dir, children[i]));
					if (!success) {
						return false;
					}
				}
			}
		}
		return dir.delete();
	}

	/**
	 * Builds one of two layouts depending on whether a tab height was given. Both create
	 * appListView, capacityBar, totalUsedText and totalCacheText, which the handler and
	 * refreshCapacityBar need.
	 */
	protected void initContent() {

		Log.e("debug","viewWidth:"+viewWidth);
		Log.e("debug","tabHeight:"+tabHeight);
		Log.e("debug","viewHeight:"+viewHeight);

		// Without a tab, a bottom panel three button heights tall holds, from the bottom up, the
		// clean button, a divider, the analyze button, the legend row and the bar. At a total
		// height of 1920, yRatio is 1, so the panel is 600 px, each button is 200 px and the list
		// gets 1320 px.
		if(tabHeight==0)
		{
			int padding = viewWidth/50;
			int cleareButtonHeight = (int)(viewHeight-(padding*2))/14;
			int progressHeight = (viewHeight-(padding*2))/50;
			int labelHeight = (int)((viewHeight-(padding*2))/32);
			int bottomH = (int)(bottomBtnHeight*3*yRatio);
			appListView= new BounceListView(context);

			Log.e("debug","(viewHeight - (3 * margin) - cleanButtonHeight - capacityBarHeight - 2 * capacityInfoHeight - tabHeight):"+(viewHeight-(3*padding)-cleareButtonHeight-progressHeight-labelHeight*2-tabHeight));
			RelativeLayout.LayoutParams pList = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					viewHeight-tabHeight-bottomH);

			appListView.setDividerHeight(0);
			totalLayout.addView(appListView,pList);


			Layer bottomLayout=new Layer(context,viewWidth,bottomH);
			LayoutParams pBottomLayout= new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, bottomH);
			pBottomLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			totalLayout.addView(bottomLayout,pBottomLayout);

			// fixed ids 1-4 chain the bottom views upwards with ABOVE rules
			Button cleareButton  = new Button(context);
			cleareButton.setId(1);
			cleareButton.setText(getResources().getString(R.string.LOCALIZE_APP_INFO_CLEAN));
			cleareButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			cleareButton.setTextColor(mainColor);
			cleareButton.setBackgroundResource(R.drawable.button_202505);

			cleareButton.setOnClickListener(cleanClick);

			LayoutParams pClear = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(bottomBtnHeight*yRatio));
			pClear.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			bottomLayout.addView(cleareButton,pClear);

			ImageView plitView = new ImageView(getContext());
			plitView.setId(2);
			plitView.setBackgroundColor(Color.parseColor("#9DD9FF"));
			LayoutParams pePLit = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 2);
			pePLit.addRule(RelativeLayout.ABOVE, cleareButton.getId());
			bottomLayout.addView(plitView,pePLit);

			Button analyzeButton  = new Button(context);
			analyzeButton.setId(3);
			analyzeButton.setText(getResources().getString(R.string.LOCALIZE_APP_INFO_ANALYZE));
			analyzeButton.setTextColor(mainColor);
			analyzeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			analyzeButton.setBackgroundResource(R.drawable.button_202505);
			analyzeButton.setOnClickListener(analyzeClick);

            LayoutParams pAnalyze = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(bottomBtnHeight*yRatio));
            pAnalyze.addRule(RelativeLayout.ABOVE, plitView.getId());
			bottomLayout.addView(analyzeButton,pAnalyze);


			LinearLayout labelLayout = new LinearLayout(getContext());
			labelLayout.setId(4);
			labelLayout.setOrientation(LinearLayout.HORIZONTAL);

			labelLayout.setBackgroundResource(R.drawable.bg_gray);
			labelLayout.setGravity(Gravity.CENTER_VERTICAL);
			labelLayout.setPadding(8, 8, 8, 8);

			// The legend and bar rows use bottomBtnHeight * 0.5 without yRatio, so they stay 100
			// px on every screen.
			LayoutParams pLabelLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(bottomBtnHeight*0.5));
			pLabelLayout.addRule(RelativeLayout.ABOVE, analyzeButton.getId());

			bottomLayout.addView(labelLayout,pLabelLayout);

			ImageView imageView = new ImageView(context);
			imageView.setBackgroundResource(R.drawable.used_square);
			LayoutParams pwc = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            pwc.setMargins(8,8, 8, 8);
			labelLayout.addView(imageView,pwc);
			labelLayout.addView(customizeTextView(getResources().getString(R.string.LOCALIZE_APP_INFO_TOTAL_USED),14,0,Gravity.LEFT, Color.DKGRAY),pwc);
			totalUsedText = customizeTextView("0.0MB",14,0,Gravity.LEFT, Color.DKGRAY);
			labelLayout.addView(totalUsedText,pwc);

			imageView = new ImageView(context);
			imageView.setBackgroundResource(R.drawable.trash_square);
			labelLayout.addView(imageView,pwc);
			labelLayout.addView(customizeTextView(getResources().getString(R.string.LOCALIZE_APP_INFO_TOTAL_CACHE),14,0,Gravity.LEFT, Color.DKGRAY),pwc);
			totalCacheText = customizeTextView("0.0MB",14,0,Gravity.LEFT, Color.DKGRAY);
			labelLayout.addView(totalCacheText,pwc);

			RelativeLayout capacityLayout = new RelativeLayout(getContext());
			capacityLayout.setPadding(16, 32, 16, 0);
			capacityLayout.setBackgroundResource(R.drawable.bg_gray);

			LayoutParams pcellLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(bottomBtnHeight*0.5));
			pcellLayout.addRule(RelativeLayout.ABOVE, labelLayout.getId());
			bottomLayout.addView(capacityLayout,pcellLayout);

			capacityBar = new ProgressBar(context, null,
					android.R.attr.progressBarStyleHorizontal);
			capacityBar.setProgressDrawable(getResources().getDrawable(R.drawable.capacity_bar));

			LayoutParams pPro = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			capacityLayout.addView(capacityBar,pPro);

		}
		else
		{
			// With a tab, sizes are fractions of the full height. With viewHeight 1750, tabHeight
			// 150 and width 1080, padding is 21, clean height 122, bar 34 and label 53, so the
			// list gets 1750 - 63 - 122 - 34 - 106 - 150 = 1275 px and the bottom layer 325 px.
			int padding = viewWidth/50;
			int listWidth = viewWidth-(padding*2);
			int cleareButtonHeight = (int)(viewHeight-(padding*2))/14;
			int progressHeight = (viewHeight-(padding*2))/50;
			int labelHeight = (int)((viewHeight-(padding*2))/32);
			int listViewHeight = viewHeight-(3*padding)-cleareButtonHeight-progressHeight-labelHeight*2-tabHeight;

			appListView= new BounceListView(context);
			RelativeLayout.LayoutParams pListView = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, listViewHeight);
			appListView.setDividerHeight(0);

			totalLayout.addView(appListView,pListView);

			capacityBar = new ProgressBar(context, null,
					android.R.attr.progressBarStyleHorizontal);
			capacityBar.setProgressDrawable(getResources().getDrawable(R.drawable.capacity_bar));

			// The Layer is constructed with all the height below the list, the tab included, and
			// the bar, legend, totals and both buttons are then placed in it with addLayer
			// coordinates.
			Layer layer = new Layer(context,viewWidth,viewHeight-(viewHeight-(3*padding)-cleareButtonHeight-progressHeight-labelHeight*2-tabHeight));
			layer.addLayer(capacityBar,100,100,880,50);

			int totalH=viewHeight-listViewHeight-tabHeight;
			RelativeLayout.LayoutParams pLayerLabel = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, totalH);
			pLayerLabel.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			totalLayout.addView(layer,pLayerLabel);

			ImageView usedColorImage = new ImageView(this.context);

			usedColorImage.setBackgroundColor(this.context.getResources().getColor(R.color.capacityUsed));

			TextView usedText = customizeTextView(getResources().getString(R.string.LOCALIZE_APP_INFO_TOTAL_USED),14,0,Gravity.LEFT, Color.DKGRAY);

	        layer.addSquareLayer(usedColorImage,100,380,60);

			layer.addLayer(usedText,150,300,300,LayoutParams.WRAP_CONTENT);

			ImageView cacheColorImage = new ImageView(this.context);
			cacheColorImage.setBackgroundColor(this.context.getResources().getColor(R.color.capacityCache));

			TextView cacheText = customizeTextView(getResources().getString(R.string.LOCALIZE_APP_INFO_TOTAL_CACHE),14,0,Gravity.LEFT, Color.DKGRAY);

	        layer.addSquareLayer(cacheColorImage,530,380,60);

			layer.addLayer(cacheText,580,300,300,LayoutParams.WRAP_CONTENT);

			totalUsedText = customizeTextView("0.0MB",14,0,Gravity.LEFT, Color.DKGRAY);
			totalCacheText = customizeTextView("0.0MB",14,0,Gravity.LEFT, Color.DKGRAY);
			layer.addLayer(totalUsedText,150,500,300,LayoutParams.WRAP_CONTENT);
			layer.addLayer(totalCacheText,580,500,300,LayoutParams.WRAP_CONTENT);

			RelativeLayout.LayoutParams pProgress = new RelativeLayout.LayoutParams(listWidth, cleareButtonHeight);
			pProgress.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			pProgress.bottomMargin=padding;
			pProgress.leftMargin=padding;

			LinearLayout.LayoutParams pwc = new LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT);
			LinearLayout.LayoutParams pmp = new LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT);

			pwc.weight = 1;

			pmp.weight = 1;

			pwc.rightMargin = padding;
			pmp.leftMargin=padding;

			Button btnScan = new Button(context);

			btnScan.setText(getResources().getString(R.string.LOCALIZE_APP_INFO_ANALYZE));
			btnScan.setTextColor(Color.DKGRAY);
			btnScan.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			btnScan.setBackgroundResource(R.drawable.button_app_tab);
			btnScan.setOnClickListener(analyzeClick);
			layer.addLayer(btnScan,100,750,390,450);

			Button btnDetails = new Button(context);

			btnDetails.setText(getResources().getString(R.string.LOCALIZE_APP_INFO_CLEAN));
            btnDetails.setTextSize(TypedValue.COMPLEX_UNIT_PX,Util.getFontSize(metrics,12));
			btnDetails.setTextColor(Color.DKGRAY);
			btnDetails.setBackgroundResource(R.drawable.button_app_tab);
			btnDetails.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			btnDetails.setOnClickListener(cleanClick);

			layer.addLayer(btnDetails,590,750,390,450);

		}

	}

	/**
	 * The two overloads differ only in taking a resource id or a literal string; size is in dp,
	 * and a color of 0 leaves the background transparent.
	 */
	protected TextView customizeTextView(int ResID,float size,int color,int gravity,int textColor)
    {
    	TextView text = new TextView(context);

    	text.setText(ResID);
    	text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    	text.setBackgroundColor(color);
    	text.setGravity(gravity);
    	text.setTextColor(textColor);

    	return text;
    }

	protected TextView customizeTextView(String text,float size,int color,int gravity,int textColor)
    {
    	TextView tv = new TextView(context);

    	tv.setText(text);
    	tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    	tv.setBackgroundColor(color);
    	tv.setGravity(gravity);
    	tv.setTextColor(textColor);

    	return tv;
    }

    /**
     * Can be called from binder callbacks because it only posts MSG_FINISH, and the handler does
     * the rebuild.
     */
    private void refreshList() {

    	Message msg = new Message();
    	msg.what = MSG_FINISH;
        appScanHandler.sendMessage(msg);
    }

    /**
     * Primary progress is used space minus app cache, and secondary progress is all used space,
     * both as a percent of total. With 64 GB total, 24 GB free and 4 GB cache, used is 40 and
     * progress 36, so primary is (int)56.25 = 56 and secondary is (int)62.5 = 62. Null entries are
     * skipped in the sum.
     */
    private void refreshCapacityBar() {
        totalSize = Util.getTotalExtSize();
        totalFreeSize = Util.getFreeExtSize();

        totalUsedText.setText(Util.formatFileSize(totalSize-totalFreeSize));

        long totalCache = 0;

        for (AppInfo appInfo : appInfoMap.values()) {
        	if(appInfo!=null)
        	    totalCache += (appInfo.cacheSize + appInfo.externalCacheSize);
        }

        totalCacheText.setText(Util.formatFileSize(totalCache));

        capacityBar.setMax(100);
        long progress = totalSize - totalFreeSize - totalCache;
        capacityBar.setProgress((int)(((float)progress / totalSize) * 100));
        capacityBar.setSecondaryProgress((int)((((float)progress + totalCache) / totalSize) * 100));

    }

    /**
     * Any lookup exception, not only NameNotFoundException, counts as not installed.
     */
    private boolean isPackageInstalled(String packagename) {
        try {
            context.getPackageManager()
                    .getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Calls the hidden getPackageSizeInfo through reflection; the answer arrives later on a
     * PackageStatsObserver. Reflection errors are only logged, and the old sizes stay on screen.
     */
    public void refreshPackageInfo(String packageName) {

    	PackageManager packageManager = context.getPackageManager();

    	Method getPackageSizeInfo;
		try {
			getPackageSizeInfo = packageManager.getClass().getMethod("getPackageSizeInfo",
					String.class, IPackageStatsObserver.class);

			getPackageSizeInfo.invoke(packageManager, packageName,
				new PackageStatsObserver());

		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

    }

    /**
     * Logs the choice, then tries to open the store through Util. If that returns false, it views
     * the store's web page for the package instead.
     */
    private void showAppPlayStore(AppInfo appInfo)
	{
		String pkgName = appInfo.packageName;

		Bundle bundle = new Bundle();
        bundle.putString("Action", "PlayStore");
        bundle.putString("Label", appInfo.packageName);

        ((AnalyticsApp) activity.getApplication()).getFirebaseAnalytics().logEvent("AppPage",bundle);

        if(!Util.checkPlayStoreAndLaunch(context, pkgName))
		{
        	Intent intent5 = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id="+pkgName));

        	startActivity(intent5);
		}
	}

    /**
     * The launch intent comes from PackageManager, and the startActivity wrapper logs any failure
     * to start it; the analytics event is logged afterwards either way.
     */
    private void launchApp(AppInfo appInfo)
	{
    	String pkgName = appInfo.packageName;
		PackageManager packageManager = context.getPackageManager();
   		Intent intent= packageManager.getLaunchIntentForPackage(pkgName);

   		startActivity(intent);

        Bundle bundle = new Bundle();
        bundle.putString("Action", "Launch");
        bundle.putString("Label", appInfo.packageName);

        ((AnalyticsApp) activity.getApplication()).getFirebaseAnalytics().logEvent("AppPage",bundle);

	}

    /**
     * The uninstall result comes back to onActivityResult with REQUEST_CODE_UNINSTALL_PACKAGE. The
     * entry is dropped later by onResume, which removes packages that are no longer installed.
     */
    private void uninstallApp(AppInfo appInfo)
	{
		Uri uri  = Uri.parse("package:"+appInfo.packageName);
		Intent freeAppIntent = new Intent(Intent.ACTION_DELETE, uri);

   		startActivityForResult(freeAppIntent, REQUEST_CODE_UNINSTALL_PACKAGE);

   		Bundle bundle = new Bundle();

        bundle.putString("Action", "Uninstall");
        bundle.putString("Label", appInfo.packageName);

        ((AnalyticsApp) activity.getApplication()).getFirebaseAnalytics().logEvent("AppPage",bundle);

	}

    /**
     * Starts through the parent fragment; any exception is logged and the tap then has no effect.
     */
    private void startActivity(Intent intent)
    {
    	try {
    		parentFragment.startActivity(intent);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }

    /**
     * Remembers the package before opening its system details page, so the size refresh in
     * onActivityResult targets the app the user just managed, for example after clearing its cache
     * there. An exception in the first block falls back to the generic app list in settings.
     */
    private void startAppInfo(AppInfo appInfo)
   	{
	
		selectAppPackageName = appInfo.packageName;
		
		try {
            //Open the specific App Info dialog box
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + appInfo.packageName));
            startActivityForResult(intent, REQUEST_CODE_APP_INFO);

        } catch (Exception e) {
            try {
                //Open the generic Apps page
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                startActivity(intent);

            } catch (Exception ignore) {
            	ignore.printStackTrace();
            }
        }
		

   		long freeSize = appInfo.cacheSize+appInfo.externalCacheSize;

   		Bundle bundle = new Bundle();
        bundle.putString("Action", "Information");
        bundle.putString("Label", appInfo.packageName);

        ((AnalyticsApp) activity.getApplication()).getFirebaseAnalytics().logEvent("AppPage",bundle);

	}

    /**
     * Puts the formatted freed size into the localized success message; the single button only
     * closes the dialog.
     */
    private void showCleanSuccessDialog(Long freeSize)
    {
    	String formattedTotalSize = Util.formatFileSize(freeSize);

	   	String tipMsg = String.format(getResources().getString(R.string.LOCALIZE_APP_INFO_CLEAN_SUCCESS_MSG),formattedTotalSize);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(tipMsg);
        builder.setPositiveButton(
                R.string.LOCALIZE_APP_INFO_CLEAN_DIALOG_CONFIRM,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }

    /**
     * It cannot be cancelled by back or an outside tap, so it stays until dismissCleaningDialog
     * runs on one of freeAllAppsCache's exits.
     */
    private void showCleaningDialog()
    {
    	cleanningDialog  = new ProgressDialog(context);
    	cleanningDialog.setCanceledOnTouchOutside(false);
    	cleanningDialog.setCancelable(false);
    	cleanningDialog.setMessage(getResources().getString(R.string.LOCALIZE_APP_INFO_CLEANNING));
    	cleanningDialog.show();
    }

    /**
     * Shown instead of cleaning on API 23 and later, both from cleanClick and after a failed
     * reflection call.
     */
    private void showVersionWarning()
    {

		String dialogTitle = context.getString(R.string.LOCALIZE_APP_INFO_CLEAN_ERROR_DUE_TO_VERSION);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(dialogTitle);
        builder.setPositiveButton(
                R.string.LOCALIZE_APP_INFO_CLEAN_DIALOG_CONFIRM,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = builder.create();

        alertDialog.show();

    }

    /**
     * Checks for null and visibility, so repeated calls, as from onDestroy after a finished clean,
     * do nothing.
     */
    private void dismissCleaningDialog()
    {
    	if(cleanningDialog!=null&&cleanningDialog.isShowing())
    	{
    		cleanningDialog.cancel();
    	}
    }

    /**
     * Same guard as the cleaning dialog; called on each finish message, on focus loss and in
     * onDestroy.
     */
    private void dismissLoadingDialog()
    {
    	if(progressDialog!=null&&progressDialog.isShowing())
    	{
    		progressDialog.cancel();
    	}
    }

    /**
     * Shown only while this tab has focus and the activity is not finishing, and never stacked on
     * a showing dialog. The horizontal style lets updateLoadingDialog set its max and progress.
     */
    private void showLoadingDialog() {

    	if(progressDialog==null&&context!=null)
    	{
    		progressDialog = new ProgressDialog(context);
    	}


        	if (!progressDialog.isShowing()&&isFocus&&activity!=null&&!activity.isFinishing())
        	{
        		Log.d("AppListView","showLoadingDialog" );

    			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        		progressDialog.setCanceledOnTouchOutside(false);
	        	progressDialog.setCancelable(false);
	            progressDialog.setMessage(getResources().getString(R.string.LOCALIZE_APP_INFO_CLEAN_DIALOG_LOADING));
	            progressDialog.show();
	            return;
        	}

        }

	/**
	 * Max is the task's total app count and progress its scanned count, for example 45 of 120
	 * apps; the call does nothing while the dialog is hidden.
	 */
	private void updateLoadingDialog() {

        if (progressDialog!=null&&progressDialog.isShowing()&&this.appInfoAsyncTask!=null&&activity!=null&&!activity.isFinishing()) {

    		Log.d("AppListView","updateLoadingDialog" );
    		progressDialog.setMax(appInfoAsyncTask.getTotalAppCount());
    		progressDialog.setProgress(appInfoAsyncTask.getScanAppCount());

        }

    }

	/**
	 * Totals the cache of all scanned apps for the confirmation text, and does nothing when there
	 * are no scan results. On API 23 and later only the version warning appears. Below that,
	 * confirming logs the amount and asks for storage permission, which then runs
	 * freeAllAppsCache.
	 */
	private OnClickListener cleanClick = new OnClickListener() {

		@Override
		public void onClick(View v) {

			if (appInfoMap==null||appInfoMap.size()==0)
			{
				return;
			}
			Bundle bundle = new Bundle();
	        bundle.putString("Action", "清理-一鍵清理");

	        ((AnalyticsApp) activity.getApplication()).getFirebaseAnalytics().logEvent("FeaturesRanking",bundle);

			long freeSize = 0 ;

			for(AppInfo appInfo:appInfoMap.values())
			{
				freeSize = freeSize+(appInfo.cacheSize+appInfo.externalCacheSize);
			}

			String formattedTotalSize = Util.formatFileSize(freeSize);

			// Copied into a final local because the dialog's anonymous listener can only capture
			// final or effectively final values.
			final long cacheSize = freeSize;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				showVersionWarning();
			} else {

				String tipMsg = String.format(
						getResources().getString(R.string.LOCALIZE_APP_INFO_CLEAN_DIALOG_MESSAGE),
						getResources().getString(R.string.app_name),
						formattedTotalSize);

				AlertDialog.Builder builder = new AlertDialog.Builder(context);

				builder.setTitle(R.string.LOCALIZE_APP_INFO_CLEAN_DIALOG_TITLE);
				builder.setMessage(tipMsg).setCancelable(false)
						.setPositiveButton(R.string.LOCALIZE_APP_INFO_CLEAN_DIALOG_CONFIRM,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {

										Bundle bundle = new Bundle();
										bundle.putString("Action", "clean");
										bundle.putString("Label", "All");
										bundle.putString("Value", String.valueOf(cacheSize));

										((AnalyticsApp) activity.getApplication()).getFirebaseAnalytics().logEvent("AppPage", bundle);

										checkStoragePermission();
									}
								})
						.setNegativeButton(R.string.LOCALIZE_APP_INFO_CLEAN_DIALOG_CANCEL,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {

										dialog.cancel();
									}
								});
				builder.create().show();
			}
		}
	};

	/**
	 * Starts a full rescan: it shows the loading dialog, empties the map so old entries disappear,
	 * and runs a new task, because a finished AsyncTask cannot run again.
	 */
	private OnClickListener analyzeClick = new OnClickListener() {

		@Override
		public void onClick(View v) {

            Bundle bundle = new Bundle();
            bundle.putString("Action", "清理-分析");

            ((AnalyticsApp) activity.getApplication()).getFirebaseAnalytics().logEvent("FeaturesRanking", bundle);

			showLoadingDialog();
    		// With the map emptied, a clean tap during the scan finds zero entries and returns
    		// early until results arrive.
    		appInfoMap = new LinkedHashMap<String, AppInfo>();

    		appInfoAsyncTask = generateAppAsyncTask();

    		appInfoAsyncTask.execute();
		}
    };

	/**
	 * Reads the AppInfo that buildView stored in the row's tag. Uninstall is offered only for
	 * non-system apps other than this app. The dialog's item index maps onto the switch, so index
	 * 3 can occur only when that fourth entry exists.
	 */
	private OnClickListener informationClick = new OnClickListener() {

		@Override
		public void onClick(View v) {

			if (v.getTag() != null && v.getTag() instanceof AppInfo) {

                final AppInfo appInfo = (AppInfo) v.getTag();

				boolean enableUninstall =!appInfo.isSystemApp()&&!appInfo.packageName.equalsIgnoreCase(context.getPackageName());

                String[] items;

				if (enableUninstall) {
                    items = new String[]{context.getString(R.string.LOCALIZE_APP_INFO_INFORMATION),
                            context.getString(R.string.LOCALIZE_APP_INFO_PLAY_STORE),
                            context.getString(R.string.LOCALIZE_APP_INFO_LAUNCH),
                            context.getString(R.string.LOCALIZE_APP_INFO_UNINSTALL)};
                } else {
					items = new String[]{context.getString(R.string.LOCALIZE_APP_INFO_INFORMATION),
	                            context.getString(R.string.LOCALIZE_APP_INFO_PLAY_STORE),
	                            context.getString(R.string.LOCALIZE_APP_INFO_LAUNCH)};
                }

                new AlertDialog.Builder(context)
                        .setTitle(appInfo.getAppName())
                        .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                switch (item) {
                                    case 0:
                                        startAppInfo(appInfo);
                                        break;
                                    case 1:
                                        showAppPlayStore(appInfo);
                                        break;
                                    case 2:
                                        launchApp(appInfo);
                                        break;
                                    case 3:
                                        uninstallApp(appInfo);
                                        break;
                                }
                            }
                        }).show();
            }
		}
	};

	/**
	 * Prunes apps uninstalled while the screen was away. Every key of a copy is checked against
	 * PackageManager, and missing names are collected first and removed after the loop, because
	 * removing during iteration over the same map's key set would throw
	 * ConcurrentModificationException. The pruned copy then replaces appInfoMap, and a rebuild is
	 * posted.
	 */
	@Override
	public void onResume() {

    	List<String> appInfoList=new ArrayList<String>();

	    	Map<String, AppInfo> appInfoMap2 = new LinkedHashMap<String, AppInfo>(appInfoMap);

			for(String uninstallPackageName:appInfoMap2.keySet())
			{
				if(!isPackageInstalled(uninstallPackageName))
				{
					appInfoList.add(uninstallPackageName);
				}

			}

			for(String packageName:appInfoList)
			{
				appInfoMap2.remove(packageName);
			}

			appInfoMap = appInfoMap2;

			refreshList();
	}

	/**
	 * Closes both dialogs so neither outlives the screen, and clears the static package name
	 * shared across instances.
	 */
	@Override
	public void onDestroy() {
		dismissLoadingDialog();
		dismissCleaningDialog();
		uninstallPackage = null;
	}


	/**
	 * Gaining focus shows the loading dialog only while a scan is still RUNNING. Losing focus
	 * hides it, and showLoadingDialog will not show it again until focus returns.
	 */
	@Override
	public void setIsFocus(boolean isFocus) {

		this.isFocus=isFocus;

		if(this.isFocus) {

			if (this.appInfoAsyncTask != null && appInfoAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
				showLoadingDialog();

			}
		}
		else
		{
			dismissLoadingDialog();
		}
	}

	/**
	 * Stores the full height including the tab and scales it against the 1080 by 1920 reference;
	 * for a 720-wide, 1280-tall total, xRatio and yRatio are both 2/3. The ratios are set before
	 * initContent because it reads yRatio.
	 */
	@Override
	public void setViewSize(int viewHeight, int tabHeight,int viewWidth) {
		this.viewWidth=viewWidth;
		this.viewHeight=viewHeight+tabHeight;
		xRatio=viewWidth/ORI_WIDTH;
		yRatio=(viewHeight+tabHeight)/ORI_HEIGHT;
		this.tabHeight=tabHeight;
		initContent();
	}

	/**
	 * Public override that starts through the parent fragment, so the result is delivered to that
	 * fragment; exceptions are logged.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {

		try {
			parentFragment.startActivityForResult(intent, requestCode);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}


	/**
	 * Returning from the details page measures that package's sizes again. Returning from
	 * uninstall only redraws, because the uninstalled entry is pruned by onResume.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_CODE_APP_INFO) {

        	refreshPackageInfo(selectAppPackageName);

        } else if (requestCode == REQUEST_CODE_UNINSTALL_PACKAGE && adapter!=null)
		{
			adapter.notifyDataSetChanged();
		}
    }

}
