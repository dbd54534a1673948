/*
 * Runs a four-step storage check inside the test-view screen: it records the external storage's
 * used and free size, then benchmarks write and read speed on 25 files of 20 MB in the external
 * cache directory. nextStepAction drives the steps, starting the write run at step 2 and the read
 * run at step 3, each split across eight threads. Each thread posts a message to taskHandler when
 * it finishes. When all eight have reported, the handler computes MB/s, keeps the best value,
 * re-runs the benchmark or stores the result in the database, and calls nextStep. finishTest turns
 * the two pass flags into a score, and onDestroy deletes the cache directory to remove the test
 * files.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;

import androidx.annotation.NonNull;

import com.lanlera.PhoneDoctorPlus.AnalyticsApp;
import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.FriendDbHelper;
import com.lanlera.PhoneDoctorPlus.util.JsonHelper;
import com.lanlera.PhoneDoctorPlus.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class TestView_HDD extends TestView {
    /**
     * Set only when a benchmark finishes its last run, by comparing the best speed with the
     * configured threshold.
     */
    private boolean isPass_Write = false;
    private boolean isPass_Read = false;
    /**
     * Size of one benchmark file: 20,971,520 bytes, or 5120 blocks of BUFFER_SIZE.
     */
    private final int effaceFileSize = 20 * 1024 * 1024;
    private boolean isWaiting = false;
    /**
     * True when free space was 500 MB or less at step 2, so no benchmark ran; steps 3 and 4 then
     * show the no-space text, and finishTest scores 40 instead of 0.
     */
    private boolean isNoSpace = false;
    private float stepRemainTime = 1;

    static final private String __ITEM_PREFIX = "LOCALIZE_HDDTEST";
    static final private float __STEP_TIME = 1.0F;
    static final private int __RETRY_LIMIT = 1;

    /**
     * Holds the formatted used size (total minus free), shown for item 1; DISK_EXT_FREE holds the
     * free size, shown for item 2.
     */
    private String DISK_EXT_SIZE;
    private String DISK_EXT_FREE;

    /**
     * Best MB/s seen across the runs of each benchmark; a higher run replaces it and a lower one
     * does not.
     */
    private int SPEED_READ = 0;
    private int SPEED_WRITE = 0;

    /**
     * Number of worker threads per benchmark; taskHandler treats the run as finished when this
     * many completion messages have arrived.
     */
    private static final int THREAD_COUNT = 8;
    private Thread[] taskThread;
    private int taskNum = 1;
    /**
     * Counts completion messages from the workers; reset to zero by performWriteTask and
     * performReadTask before their threads start.
     */
    private int taskDoneNum = 0;
    private long taskStartTime = 0;
    private long taskEndTime = 0;

    private int retry = 0;
    /**
     * Volatile because worker threads set it while the handler reads it on the main thread; one
     * failing file makes the whole run's speed invalid.
     */
    private volatile boolean taskFailed = false;

    /**
     * Multiplied by 25 files in the speed formula, giving the 500 MB that each run moves.
     */
    static final private int __WRITE_FILESIZE = 20;  // File Size(MB)
    /**
     * 16 lines of 64 characters, so 1024 characters per reference held in records.
     */
    static final private String __WRITE_PATTERN =
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF";
    static final private int __READ_FILESIZE = 20;  // File Size(MB)
    /**
     * 32 lines of 64 characters, so 2048 characters per line written by createFile.
     */
    static final private String __READ_PATTERN =
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF" +
            "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF";

    /**
     * Static, so every instance shares them; they stay 0 until getExamConfig reads a value.
     */
    static private int __WRITE_PASS_THRESHOLD;
    static private int __READ_PASS_THRESHOLD;
    static final private int REQUEST_STORAGE_PERMISSION_CODE = 101;
    /**
     * Block size for both writing and reading; 20 MB is exactly 5120 such blocks.
     */
    static final private int BUFFER_SIZE = 4096;
    static final private long __MINIMUN_REQUIRED_SPACE = 500;
    /**
     * Set from the launching intent; when true, the screen presses nextBtn by itself after a
     * one-second delay.
     */
    private boolean isOneClickTest = false;

    static final private int MAX_TEST_TIME = 2;
    private List<String> records;

    /**
     * Defines four result rows under item id 11, reading their labels from string resources with
     * the suffixes ITEM01 to ITEM04.
     */
    @Override
    protected void setupTestItem() {
        __ITEM_NUM = 4;
        __ITEM_ID = 11;
        tableHead = getString(Util.getStringIdentifier(this, "LOCALIZE_HDDTEST_TABLEHEAD"));

        contentLine = new String[__ITEM_NUM];
        for (int k = 0; k < __ITEM_NUM; k++) {
            contentLine[k] = getString(Util.getStringIdentifier(this, "LOCALIZE_HDDTEST_ITEM0" + Integer.toString(k + 1)));
        }
    }

    @Override
    protected void checkPermission() {
    }

    /**
     * Returns the app's external cache path, or builds the usual path under the external storage
     * root when getExternalCacheDir returns null, so callers always get a non-empty string.
     */
    private String getExternalCacheDirPath() {
        StringBuilder dirPath = new StringBuilder();
        File cacheDir = getExternalCacheDir();
        if (cacheDir != null) {
            dirPath.append(cacheDir.getAbsolutePath());
        } else {
            dirPath.append(Environment.getExternalStorageDirectory().getPath()).append("/Android/data/")
                    .append(getPackageName()).append("/cache");
        }
        return dirPath.toString();
    }

    /**
     * Writes hddTest_n in the cache directory as 10,240 lines of the 2048-character pattern plus a
     * line break, about 20 MB of text.
     */
    private void createFile(int n) throws IOException {
        String filePath = "/hddTest_" + Integer.toString(n);
        String dirPath = getExternalCacheDirPath();
        File outFile = null;
        if (dirPath != null && dirPath.length() > 0) {
            outFile = new File(dirPath + filePath);
        }
        if (outFile == null) return;
        // Removes any older file of the same name before the writer creates it again.
        if (outFile.isFile()) {
            outFile.delete();
        }

        FileWriter fw = new FileWriter(outFile);
        BufferedWriter bw = new BufferedWriter(fw, 8192);
        int i = 0;
        while (i < 1024 * 10) {
            bw.write(__READ_PATTERN);
            bw.newLine();
            i++;
        }
        bw.close();
    }

    /**
     * Fills records with 20,480 references to the same 1024-character pattern string, which adds
     * up to 20 MB of characters.
     */
    private void initArrayList() {
        records = new ArrayList<>(20480);
        for (int i = 0; i < 20480; i++) {
            records.add(__WRITE_PATTERN);
        }
    }

    /**
     * Draws the result table on layout; in one-click mode it also starts the first step after one
     * second.
     */
    @Override
    protected void onGlobalLayout() {
        drawTable();

        if (isOneClickTest) {
            nextBtn.postDelayed(new Runnable() {
                @Override
                public void run() {
                    nextBtn.performClick();
                }
            }, 1000);
        }
    }

    /**
     * Runs the work for the current step. Steps 0 and 1 are immediate; steps 2 and 3 start a
     * background benchmark and leave the screen waiting until taskHandler calls nextStep.
     */
    @Override
    protected void nextStepAction() {
        Log.e("debug", "nextStepAction:" + step);
        // Steps past the four items have nothing to show.
        if (step > __ITEM_NUM)
            return;

        // Cleared first so the immediate steps do not wait; steps that start a benchmark set it
        // again.
        this.isWaitForAction = false;

        switch (step) {
            // Shows the read result after the read benchmark's last run, or the no-space text; in
            // one-click mode it then presses next again after one second.
            case 4: {
                if (this.isNoSpace) {
                    setTestItemResult(step - 1, R.drawable.checkup_unknown_item, contentLine[step - 1] + " : " + getString(R.string.LOCALIZE_HDDTEST_NOSPACE));
                } else {
                    if (!this.isPass_Read) {
                        setTestItemResult(step - 1, R.drawable.checkup_failed_item, contentLine[step - 1] + " : " + Integer.toString(this.SPEED_READ) + "MB/s");
                    } else {
                        setTestItemResult(step - 1, R.drawable.checkup_passed_item, contentLine[step - 1] + " : " + Integer.toString(this.SPEED_READ) + "MB/s");
                    }
                }
                if (isOneClickTest) {
                    nextBtn.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            nextBtn.performClick();
                        }
                    }, 1 * 1000);
                }
            }
            break;
            // Shows the write result and starts the read benchmark. With no space it only shows
            // the no-space text, and no read runs.
            case 3: {
                if (this.isNoSpace) {
                    setTestItemResult(step - 1, R.drawable.checkup_unknown_item, contentLine[step - 1] + " : " + getString(R.string.LOCALIZE_HDDTEST_NOSPACE));
                    return;
                }
                if (!this.isPass_Write) {
                    setTestItemResult(step - 1, R.drawable.checkup_failed_item, contentLine[step - 1] + " : " + Integer.toString(this.SPEED_WRITE) + "MB/s");
                } else {
                    setTestItemResult(step - 1, R.drawable.checkup_passed_item, contentLine[step - 1] + " : " + Integer.toString(this.SPEED_WRITE) + "MB/s");
                }
                // Reads the 25 .bin files that the write benchmark has just created in the same
                // directory.
                performReadTask(1);
                this.isWaitForAction = true;
            }
            break;
            // Shows free space and starts the write benchmark only if more than 524,288,000 bytes
            // (20 × 25 × 1024 × 1024, the 500 MB the test writes) are free.
            case 2: {
                setTestItemResult(step - 1, R.drawable.checkup_passed_item, contentLine[step - 1] + " : " + DISK_EXT_FREE);
                long AvailableBlocks = Util.getFreeExtSize();
                if (AvailableBlocks > __WRITE_FILESIZE * 25 * 1024 * 1024) {
                    // Write File
                    this.isNoSpace = false;
                    performWriteTask(1);
                    this.isWaitForAction = true;
                } else {
                    // The write benchmark is skipped and isWaitForAction stays false.
                    this.isNoSpace = true;
                }
            }
            break;
            case 1: {
                setTestItemResult(step - 1, R.drawable.checkup_passed_item, contentLine[step - 1] + " : " + DISK_EXT_SIZE);
            }
            break;
            // Gathers sizes before any row is shown, so that step 1 and step 2 can show them.
            case 0: {
                getHDDInfo();
            }
            break;
        }

    }

    /**
     * Deletes depth-first, removing children before their directory, because File.delete removes
     * only an empty directory. It returns false as soon as any child cannot be removed.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Removes the whole external cache directory, including the benchmark files. Any exception is
     * swallowed, so a failed cleanup never reaches the caller.
     */
    public static void trimCache(Context context) {
        try {
            File dir = context.getExternalCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Formats used and free external size for display and writes both sizes in MB to the
     * PHONE_INFO table.
     */
    private void getHDDInfo() {
        // Set Device Information
        DISK_EXT_SIZE = Formatter.formatFileSize(this.getBaseContext(), Util.getTotalExtSize() - Util.getFreeExtSize());
        DISK_EXT_FREE = Formatter.formatFileSize(this.getBaseContext(), Util.getFreeExtSize());
        // Integer division rounds down to a multiple of 100 MB, e.g. 64,000,000,000 bytes gives
        // 61,035 MB and then 61,000.
        FriendDbHelper.execSQL(getApplicationContext(), "phonedoctor.db", "UPDATE PHONE_INFO SET VALUE='" + Integer.toString((int) (Util.getTotalExtSize() / 1024L / 1024L) / 100 * 100) + "' WHERE KEY='phone_diskSize'");
        FriendDbHelper.execSQL(getApplicationContext(), "phonedoctor.db", "UPDATE PHONE_INFO SET VALUE='" + Integer.toString((int) (Util.getFreeExtSize() / 1024L / 1024L) / 100 * 100) + "' WHERE KEY='phone_freeSize'");
    }

    /**
     * Resets the shared counters and the failure flag, records the start time, then starts eight
     * writer threads over files 0.bin to 24.bin.
     */
    private void performWriteTask(int n) {
        this.taskDoneNum = 0;
        this.taskEndTime = 0;
        this.taskFailed = false;
        isWaiting = true;

        /* Start Write                  */
        taskStartTime = System.currentTimeMillis();

        // Every thread writes three files, the last one writes the remaining four.
        for (int i = 0; i < THREAD_COUNT; i++) {
            // Threads 0 to 6 start at files 0, 3, …, 18 with 60 MB each.
            if (i + 1 != THREAD_COUNT) {
                int startIndex = (i * 3);
                long remainingBytes = 3L * effaceFileSize;
                String rootPath = getExternalCacheDirPath();
                WriteRunnable writeRunnable = new WriteRunnable(startIndex, remainingBytes, rootPath);
                new Thread(writeRunnable).start();
            } else {
                int startIndex = (i * 3);
                // The last thread starts at file 21 and gets (25 − 21) × 20 MB = 80 MB, which
                // covers files 21 to 24.
                long remainingBytes = (25L - startIndex) * effaceFileSize;
                String rootPath = getExternalCacheDirPath();
                WriteRunnable writeRunnable = new WriteRunnable(startIndex, remainingBytes, rootPath);
                new Thread(writeRunnable).start();
            }
        }
    }

    /**
     * Writes its byte budget as consecutive 20 MB files, starting at startIndex; remainingBytes
     * shrinks as each file is written.
     */
    class WriteRunnable implements Runnable {
        int startIndex;
        long remainingBytes;
        int endIndex;
        String dirPath;

        WriteRunnable(int i, long writeSize, String path) {
            startIndex = i;
            remainingBytes = writeSize;
            // File count is the budget rounded up to whole files: 60 MB gives 3 and 80 MB gives 4.
            endIndex = i + (int) Math.ceil(((float) writeSize / effaceFileSize));
            dirPath = path;
        }

        /**
         * Writes one file of up to 20 MB in 4096-byte random blocks and takes the bytes from
         * remainingBytes.
         */
        private void nioWrite(@NonNull final int n) throws IOException {
            File out_file = new File(dirPath, n + ".bin");
            // Creates the file if needed; "rw" mode then opens it without truncating any existing
            // content.
            if (!out_file.exists()) out_file.createNewFile();

            RandomAccessFile raf = new RandomAccessFile(out_file.getAbsolutePath(), "rw");

            long thisBytes = remainingBytes;
            int thisEnd;
            // With 60 MB left, the first two files take 20 MB each. The third sees exactly 20 MB,
            // which is not greater, so it takes the else branch: 20,971,520 / 4096 = 5120 blocks
            // and remaining becomes 0.
            if (thisBytes > effaceFileSize) {
                thisEnd = 5120;   // 20 * 1024 * 1024 / 4096
                remainingBytes -= effaceFileSize;
                thisBytes = effaceFileSize;
            } else {
                // Rounds up so that a size that is not a multiple of 4096 gets a final partial
                // block.
                thisEnd = ((int) thisBytes / BUFFER_SIZE) + (thisBytes % BUFFER_SIZE == 0 ? 0 : 1);
                remainingBytes = 0;
            }

            for (int i = 0; i < thisEnd; i++) {
                // Each block lands at its own offset, so the file is filled front to back.
                raf.seek(i * BUFFER_SIZE);
                byte[] bs;
                if (thisBytes > BUFFER_SIZE) {
                    bs = new byte[BUFFER_SIZE];
                    thisBytes -= BUFFER_SIZE;
                } else {
                    bs = new byte[(int) thisBytes];
                    thisBytes = 0;
                }
                // Random data is generated inside the timed loop, so its cost is counted in the
                // measured speed.
                new Random().nextBytes(bs);
                raf.write(bs);
            }
            raf.close();
        }

        /**
         * Keeps going past a failing file after flagging the run, and always reports completion,
         * so the handler's count still reaches eight.
         */
        @Override
        public void run() {
            for (int i = startIndex; i < endIndex; i++) {
                try {
                    this.nioWrite(i);
                } catch (Exception e) {
                    taskFailed = true;
                    e.printStackTrace();
                }

            }
            // Message 1 is a completion signal; the handler counts messages and ignores their
            // content.
            taskHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Mirrors performWriteTask: resets the counters, records the start time, and starts eight
     * reader threads over the same 25 files.
     */
    private void performReadTask(int n) {
        this.taskStartTime = System.currentTimeMillis();
        this.taskFailed = false;
        this.taskDoneNum = 0;
        this.taskEndTime = 0;
        isWaiting = true;

        /* Start Read                   */
        for (int i = 0; i < THREAD_COUNT; i++) {
            if (i + 1 != THREAD_COUNT) {
                int startIndex = (i * 3);
                long remainingBytes = 3L * effaceFileSize;
                String rootPath = getExternalCacheDirPath();
                ReadRunnable readRunnable = new ReadRunnable(startIndex, remainingBytes, rootPath);
                new Thread(readRunnable).start();
            } else {
                int startIndex = (i * 3);
                long remainingBytes = (25L - startIndex) * effaceFileSize;
                String rootPath = getExternalCacheDirPath();
                ReadRunnable readRunnable = new ReadRunnable(startIndex, remainingBytes, rootPath);
                new Thread(readRunnable).start();
            }
        }
    }

    /**
     * Reads files startIndex up to endIndex − 1, using the same file split as the writers.
     */
    class ReadRunnable implements Runnable {
        int startIndex, endIndex;
        String dirPath;

        ReadRunnable(int i, long readSize, String path) {
            this.startIndex = i;
            this.endIndex = i + (int) Math.ceil(((float) readSize / effaceFileSize));
            this.dirPath = path;
        }

        /**
         * Reads exactly 20 MB from n.bin in chunks of up to 4096 bytes and discards the data.
         */
        private void nioRead(@NonNull final int n) throws IOException {
            File inFile = new File(dirPath, n + ".bin");
            byte[] bs = new byte[BUFFER_SIZE];
            BufferedInputStream reader = new BufferedInputStream(new FileInputStream(inFile), BUFFER_SIZE);
            // Reads effaceFileSize bytes, up to BUFFER_SIZE at a time. The random fill does not
            // affect what read stores.
            for (int totalBytes = 0; totalBytes < effaceFileSize; ) {
                new Random().nextBytes(bs);
                try {
                    int count = reader.read(bs);
                    // A file shorter than 20 MB, or one that is missing, fails the read and marks
                    // the run as failed.
                    if (count < 0) throw new IOException("Unexpected end of file");
                    totalBytes += count;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Closes the stream before rethrowing, so a failed file does not leave it
                    // open.
                    reader.close();
                    throw e;
                }
            }
            reader.close();
        }

        /**
         * Like the writer: it flags a failure, moves on to the next file and always sends the
         * completion message.
         */
        @Override
        public void run() {
            for (int i = startIndex; i < endIndex; i++) {
                try {
                    this.nioRead(i);
                } catch (Exception e) {
                    taskFailed = true;
                    e.printStackTrace();
                }
            }
            taskHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Created as a field of the activity, so it is bound to the main thread's looper; the counters
     * and speeds change only there. Write completions are handled under step 3 and read
     * completions under step 4.
     */
    private Handler taskHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            taskDoneNum++;
            Log.i("HDDTest", "taskHandler Done:" + Integer.toString(taskDoneNum) + "/" + Integer.toString(taskNum));
            // Only the eighth message ends a run; earlier ones only add to the count.
            if (taskDoneNum == THREAD_COUNT) {
                taskEndTime = System.currentTimeMillis();
                int tempSpeed = -1;
                // Elapsed milliseconds from the start time set before the threads launched to the
                // last thread's report.
                int taskTime = (int) (taskEndTime - taskStartTime);
                switch (step) {
                    case 3:
                        // Speed in MB/s is 500 MB divided by elapsed seconds. For example, 10000
                        // ms gives 500 / 10 = 50. A zero duration or a failed file leaves tempSpeed
                        // at -1, which never replaces the stored value.
                        if (taskTime > 0 && !taskFailed)
                            tempSpeed = (int) ((float) (__WRITE_FILESIZE * 25) / ((float) taskTime / 1000));
                        Log.i("HDDTest", "Speed:" + Integer.toString(SPEED_WRITE) + "/" + Integer.toString(tempSpeed));
                        if (SPEED_WRITE < tempSpeed)
                            SPEED_WRITE = tempSpeed;

                        //Test Retry
                        if (retry < 2) {
                            // Trace: first run slow (below 50) sets retry to 2, so one more run
                            // follows and then it finishes. First run fast sets retry to 1; the
                            // second run raises it to at least 2, so a third run follows. Two or
                            // three runs in total.
                            if (SPEED_WRITE < 50) {
                                retry += 2;
                            } else {
                                retry++;
                            }
                            // Waits 2 seconds and starts a fresh write run, which resets the
                            // counters and the start time.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    performWriteTask(taskNum + 1);
                                }
                            }, 2000);
                        } else {
                            // Passes when the best speed is at least the threshold; a threshold of
                            // Integer.MAX_VALUE can never be reached.
                            isPass_Write = SPEED_WRITE < __WRITE_PASS_THRESHOLD ? false : true;

                            retry = 0;
                            isWaiting = false;
                            // Stores the best write speed under phone_hddWrite.
                            FriendDbHelper.execSQL(getApplicationContext(), "phonedoctor.db", "UPDATE PHONE_INFO SET VALUE='" + Integer.toString(SPEED_WRITE) + "' WHERE KEY='" + "phone_hddWrite" + "'");

                            // Called only after the last run, so the screen waits through every
                            // retry.
                            nextStep();
                        }

                        break;
                    case 4:
                        // Uses the same 500 MB total as the write run, because the readers cover
                        // the same 25 files.
                        if (taskTime > 0 && !taskFailed)
                            tempSpeed = (int) ((float) (__WRITE_FILESIZE * 25) / ((float) taskTime / 1000));
                        Log.i("HDDTest", "Speed:" + Integer.toString(SPEED_READ) + "/" + Integer.toString(tempSpeed));
                        // Keeps the best read speed across runs; -1 from a failed run never
                        // replaces it.
                        if (SPEED_READ < tempSpeed)
                            SPEED_READ = tempSpeed;

                        //Test Retry
                        if (retry < 2) {
                            // Same retry rule as the write benchmark: two runs when the first is
                            // below 50 MB/s, otherwise three.
                            if (SPEED_READ < 50) {
                                retry += 2;
                            } else {
                                retry++;
                            }
                            // Waits 2 seconds and starts a fresh read run over the same files.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    performReadTask(0);
                                }
                            }, 2000);
                        } else {
                            // Passes when the best read speed is at least the configured
                            // threshold.
                            isPass_Read = SPEED_READ < __READ_PASS_THRESHOLD ? false : true;

                            retry = 0;
                            isWaiting = false;
                            // Stores the best read speed under phone_hddRead.
                            FriendDbHelper.execSQL(getApplicationContext(), "phonedoctor.db", "UPDATE PHONE_INFO SET VALUE='" + Integer.toString(SPEED_READ) + "' WHERE KEY='" + "phone_hddRead" + "'");

                            nextStep();
                        }
                        break;
                    default:
                        break;
                }
            }
            return true;
        }
    });

    /**
     * Asks the user to open the app's settings page or cancel; touching outside the dialog does
     * not close it.
     */
    private void showPermitPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.LOCALIZE_CANNOT_GRANTED_PERMISSION);
        builder.setPositiveButton(R.string.LOCALIZE_COMMON_GO_TO_SETTING, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // Opens the system app-details screen for the package named in the URI.
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.lanlera.PhoneDoctorPlus2")));
            }
        });
        builder.setNegativeButton(R.string.LOCALIZE_CHECKUP_RESET_ALERT_NO, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    /**
     * Returns ITEM_ID and a score to the caller, then closes the screen.
     */
    @Override
    protected void finishTest() {
        // Return result
        Intent intent = new Intent();
        intent.putExtra("ITEM_ID", __ITEM_ID);
        // Both pass gives 100, and exactly one pass gives 60. Neither gives 40 when the benchmarks
        // were skipped for lack of space, otherwise 0.
        if (this.isPass_Read && this.isPass_Write) {
            intent.putExtra("SCORE", 100);
        } else if (!this.isPass_Read && !this.isPass_Write) {
            if (this.isNoSpace) {
                intent.putExtra("SCORE", 40);
            } else {
                intent.putExtra("SCORE", 0);
            }
        } else {
            intent.putExtra("SCORE", 60);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before anything else, because onGlobalLayout and step 4 use it to decide on
        // auto-clicking.
        isOneClickTest = getIntent().getBooleanExtra("isOneClickTesting", false);
        // Loads the pass thresholds that taskHandler compares the best speeds with.
        getExamConfig();    // Get pass threshold of Read and Write
    }

    /**
     * Cleans up the 500 MB of test files when the screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        //Delete test file
        try {
            // Deletion runs on its own thread so the main thread is not blocked; it uses
            // AnalyticsApp's context rather than the activity being destroyed.
            new Thread(new Runnable() {      //Pop up a thread process to not block main UI.
                @Override
                public void run() {
                    trimCache(AnalyticsApp.getContext());
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads both thresholds from the exam config for this item. Any exception leaves the previous
     * values, which are 0 if none were ever loaded, and so any speed passes.
     */
    private void getExamConfig() {
        try {
            JSONObject json = Util.getExamConfig(__ITEM_ID);
            JsonHelper jsonHelper = new JsonHelper();
            __WRITE_PASS_THRESHOLD = jsonHelper.getIntField(json.toString(), "WRITE_PASS_THRESHOLD");
            // A negative configured value becomes Integer.MAX_VALUE, which no measured speed can
            // reach, so that benchmark always fails.
            if (__WRITE_PASS_THRESHOLD < 0) __WRITE_PASS_THRESHOLD = Integer.MAX_VALUE;
            __READ_PASS_THRESHOLD = jsonHelper.getIntField(json.toString(), "READ_PASS_THRESHOLD");
            if (__READ_PASS_THRESHOLD < 0) __READ_PASS_THRESHOLD = Integer.MAX_VALUE;
        } catch (Exception ex) {
        }
    }
}
