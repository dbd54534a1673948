/*
 * Lists running processes on a background thread and reports each one's memory use and app label
 * through an ExecuteCallback. execute() first fills pidMap from ProcessManager's process list,
 * optionally dropping apps flagged FLAG_SYSTEM. It then builds a ProcessInfo with memory totals
 * from ActivityManager and a label from PackageManager for every kept pid except this app's own,
 * storing each in processInfoMap. Each entry goes out through onProgressUpdate and the full map
 * through onSuccess. status and runningAppsCount are volatile, so a caller polling getStatus() or
 * getTotalAppCount() from another thread sees the worker's writes.
 */
package com.lanlera.PhoneDoctorPlus.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Debug;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcessInfoAsyncTask implements CollectionDataTask {
    private Context context;
    private ExecuteCallback callback;
    /**
     * Goes PENDING to RUNNING on the thread that calls execute(), and to FINISHED on the worker
     * thread just before onSuccess.
     */
    private volatile AsyncTask.Status status = AsyncTask.Status.PENDING;
    private CollectionType type = CollectionType.PROCESS;
    private PackageManager packageManager;
    /**
     * Maps pid to process name; the second loop treats that name as the package name for lookups
     * and as the key of processInfoMap.
     */
    private Map<Integer, String> pidMap;
    /**
     * Keyed by package name, so a later pid with the same name replaces an earlier entry.
     */
    private Map<String, ProcessInfo> processInfoMap;

    private ActivityManager activityManager;

    /**
     * Counts the pids kept after the system filter, including this app's own process that the
     * second loop skips.
     */
    private volatile int runningAppsCount;

    /**
     * When true, the first loop drops processes whose ApplicationInfo has FLAG_SYSTEM set.
     */
    private boolean isIgnoreSystem = false;

    /**
     * Runs the two-argument constructor first so the maps and services exist before the filter
     * flag is set.
     */
    public ProcessInfoAsyncTask(Context context, ExecuteCallback callback, boolean isIgnoreSystem) {
        this(context, callback);
        this.isIgnoreSystem = isIgnoreSystem;
    }

    /**
     * Resolves PackageManager and ActivityManager once from the context; the system filter stays
     * off.
     */
    public ProcessInfoAsyncTask(Context context, ExecuteCallback callback) {
        packageManager = context.getPackageManager();
        pidMap = new HashMap<>();
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        this.context = context;
        this.processInfoMap = new HashMap<>();
        this.callback = callback;
    }

    /**
     * Returns at once; the work runs on a new plain Thread, so both callbacks arrive on that
     * thread, not the caller's.
     */
    public void execute() {
        status = AsyncTask.Status.RUNNING;
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<ProcessInfo> processInfoList = ProcessManager.getRunningProcesses();
                for (ProcessInfo processInfo : processInfoList) {
                    try {
                        // A NameNotFoundException here skips the process, so it is neither stored
                        // nor counted.
                        ApplicationInfo ai = processInfo.getApplicationInfo(context, 0);
                        if (isIgnoreSystem) {
                            // FLAG_SYSTEM is bit 0x1; with flags 0x1 the masked value equals the
                            // flag and the pid is dropped, with flags 0x0 it is kept.
                            if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM) {
                                pidMap.put(processInfo.getPid(), processInfo.getProcessName());
                            }
                        } else {
                            pidMap.put(processInfo.getPid(), processInfo.getProcessName());
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                // Taken before this app's own pid is skipped below, so the count includes it.
                runningAppsCount = pidMap.size();
                for (int pid : pidMap.keySet()) {
                    // The value is a process name, so this skip applies only when the process name
                    // equals this app's package name.
                    if (pidMap.get(pid).equals(context.getPackageName())) {
                        //ignore current app
                        continue;
                    }
                    ProcessInfo processInfo = new ProcessInfo();
                    processInfo.setPid(pid);
                    processInfo.setPackageName(pidMap.get(pid));
                    int[] myMempid = new int[]{pid};
                    // getProcessMemoryInfo returns one MemoryInfo per pid in the array, so the
                    // inner loop runs once for this single pid.
                    Debug.MemoryInfo[] memInfo = activityManager.getProcessMemoryInfo(myMempid);
                    for (Debug.MemoryInfo memoryInfo : memInfo) {
                        ApplicationInfo ai = null;
                        try {
                            // A failed lookup leaves ai null and the app name null instead of
                            // dropping the pid.
                            ai = packageManager.getApplicationInfo(pidMap.get(myMempid[0]), 0);
                        } catch (final PackageManager.NameNotFoundException e) {
                        }

                        final CharSequence appName = (ai != null ? packageManager.getApplicationLabel(ai) : null);
                        processInfo.setAppName(appName != null ? appName.toString() : null);


                        // Debug.MemoryInfo reports these totals in kilobytes.
                        processInfo.setTotalPrivateDirty(memoryInfo.getTotalPrivateDirty());
                        processInfo.setTotalPss(memoryInfo.getTotalPss());
                        processInfo.setTotalSharedDirty(memoryInfo.getTotalSharedDirty());
                    }
                    processInfoMap.put(processInfo.getPackageName(), processInfo);
                    if (callback != null) {
                        callback.onProgressUpdate(type, processInfo);
                    }
                }

                if (callback != null) {
                    status = AsyncTask.Status.FINISHED;
                    callback.onSuccess(type, processInfoMap);
                }
            }
        }).start();
    }

    public int getTotalAppCount() {
        return runningAppsCount;
    }

    public AsyncTask.Status getStatus() {
        return status;
    }

    /**
     * Compares the first signing certificate of the package with that of the "android" platform
     * package; true means both were signed with the same key. A missing package or a null
     * signature array gives false.
     */
    public boolean isSystemApp(String packageName) {
        boolean isSystemApp = false;
        try {
            PackageInfo pkgInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            PackageInfo sys = packageManager.getPackageInfo("android", PackageManager.GET_SIGNATURES);
            if (pkgInfo != null && pkgInfo.signatures != null) {
                isSystemApp = sys.signatures[0].equals(pkgInfo.signatures[0]);
            }
        } catch (PackageManager.NameNotFoundException e) {
            isSystemApp = false;
        }

        return isSystemApp;
    }
}
