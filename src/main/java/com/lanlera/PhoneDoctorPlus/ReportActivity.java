/*
 * Shows a device checkup report built from the checkup_info table of phonedoctor.db, and lets the
 * user share it as a JPEG. onStart calls queryCheckup, which sorts the enabled, supported rows
 * into four groups of standard tests and four of advanced tests, orders each group as failed,
 * passed, then unknown, and picks the report date. On the first start, doLayout then builds the
 * scrolling on-screen report and, through layoutSharedLayer, a wider copy outside the visible area
 * that saveImage later draws to a bitmap. Both layouts share the group lists, reportDate and the
 * two model text views, which a background thread may update with a market name cached in default
 * shared preferences. For a zh-TW locale, configs held in Constants can add a repair button, which
 * bounces when any check failed, and an overlay that can be dismissed for good and whose image tap
 * opens an action URI in a browser or a custom tab.
 */
package com.lanlera.PhoneDoctorPlus;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.FileProvider;

import com.base.view.Layer;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.gun0912.tedpermission.PermissionListener;
import com.lanlera.PhoneDoctorPlus.entity.ExamReportConfig;
import com.lanlera.PhoneDoctorPlus.util.Checkup;
import com.lanlera.PhoneDoctorPlus.util.Constants;
import com.lanlera.PhoneDoctorPlus.util.FriendDbHelper;
import com.lanlera.PhoneDoctorPlus.util.JsonHelper;
import com.lanlera.PhoneDoctorPlus.util.RESTHelper;
import com.lanlera.PhoneDoctorPlus.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ReportActivity extends Activity {
    /**
     * Authority passed to FileProvider.getUriForFile in saveImage. It must match a FileProvider
     * declared for this app, and the cache directory must be among that provider's shared paths,
     * or building the share URI throws.
     */
    private static final String AUTHORITY = "com.lanlera.PhoneDoctorPlus2.fileProvider";

    /**
     * Root layer added to the activity_main RelativeLayout. It holds the scrolling report, the
     * share copy, the repair button and the ad overlay. onStart treats a null value as "not built
     * yet", so the views are created only once per activity instance.
     */
    protected Layer backgroundLayer;
    /**
     * Content of the share copy. genViewBitmap draws this exact view, so anything added to it
     * appears in the shared JPEG.
     */
    private Layer sharedLayer;
    protected final int MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT;
    protected final int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Screen size in pixels, read in onStart just before doLayout. Every Layer and ResultLayer is
     * constructed with these two values, so they must be set before any layout method runs.
     */
    protected int WIDTH_PIXELS;
    protected int HEIGHT_PIXELS;
    private final int SHARE_HEIGHT = 120;
    /**
     * Date text of the checkup whose date is nearest to now, in the query's "yyyy/MM/dd " form
     * until layoutSharedLayer swaps the slashes for dots. It stays empty when no item date parses,
     * and then neither layout draws a date row.
     */
    private String reportDate = "";
    /**
     * Standard-test items, one list per item_group value 0 to 3, each already reordered by sort().
     * Both layouts read these lists, so they must be filled before doLayout.
     */
    private List<Checkup> outerDevices, sensors, wirelessDevices, innerDevices;
    /**
     * The same four groups, holding only rows whose is_adv flag is set. doLayout and
     * layoutSharedLayer draw them under the advanced banner.
     */
    private List<Checkup> outerDevicesAdv, sensorsAdv, wirelessDevicesAdv, innerDevicesAdv;
    private TextView modelTv, shareModelTv;

    private JsonHelper jsonHelper;
    private RESTHelper restHelper;
    private ImageView repairBtn;
    private boolean isRepairClicked = false;
    private boolean isInsuranceClicked = false;
    /**
     * Items with a known result and a score other than 100, appended by queryCheckup. A non-empty
     * list switches the repair button to its failed image and starts the bounce. The list is
     * allocated once, in onCreate.
     */
    private ArrayList<Checkup> failedItems;
    /**
     * Endless bounce on the repair button. It is cancelled when the button is tapped and in
     * onDestroy.
     */
    private ObjectAnimator animatorRepair;
    private ObjectAnimator animatorInsurance;

    /**
     * Full-screen dimmed overlay built by layoutAdLayer. It stays null whenever the overlay
     * conditions are not met.
     */
    private Layer adLayer;
    /**
     * View ids that let the overlay's single click listener tell the close icon from the image.
     * Any other id, including the overlay background's own, falls into the listener's default
     * branch.
     */
    private final int CLOSE_ID = 1;
    private final int IMAGE_ID = 2;
    /**
     * Preference key for the flag recording that the overlay was dismissed. Once the flag is true,
     * layoutAdLayer no longer builds the overlay.
     */
    private final String KEY_IS_SHOWED_AD = "KEY_IS_SHOWED_AD";

    /**
     * Set in onCreate when the locale's language is zh and its country is TW, both compared
     * without regard to case. It gates both the repair button and the overlay.
     */
    boolean isTaiwan = false;

    /**
     * Looks up the market name for Build.MODEL and Build.DEVICE through restHelper, off the UI
     * thread. It makes up to five calls back to back with no pause between them and stops at the
     * first reply whose MARKET_NAME field is non-null and non-empty. If all five replies lack the
     * field, nothing changes and the raw model text stays on screen.
     */
    class GetMarketNameRunnable implements Runnable {
        /**
         * The counter is pre-incremented in the loop condition, so calls run at counts 0 through
         * 4, five calls in all.
         */
        int retryCount = 0;

        public void run() {
            do {
                String results = restHelper.getMarketName(Build.MODEL, Build.DEVICE);
                if (jsonHelper.getField(results, "MARKET_NAME") != null && !jsonHelper.getField(results, "MARKET_NAME").isEmpty()) {
                    String marketName = jsonHelper.getField(results, "MARKET_NAME");
                    // The name is stored before the UI update so that getDeviceMarketName, read on
                    // the UI thread below, returns the new value. Later opens of the report find
                    // the name cached, and doLayout then skips this runnable.
                    saveDeviceMarketName(ReportActivity.this, marketName);
                    // The text views belong to the UI thread and may only be changed there, so the
                    // update is posted with runOnUiThread instead of being done on this worker
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // With a stored name "Name" and a capacity of 64 this gives "Name
                            // 64GB". The format is the same as in doLayout's cached branch, so
                            // both paths show identical text.
                            String marketName = String.format("%1$s %2$sGB", getDeviceMarketName(ReportActivity.this), Util.getCapacity());
                            modelTv.setText(marketName);
                            shareModelTv.setText(marketName);
                        }
                    });
                    // Leaves the do-while right away, so no further lookups are made after a
                    // success.
                    break;
                }
            } while (++retryCount < 5);
        }
    }

    /**
     * Returns the cached market name, or an empty string when none was saved. doLayout treats the
     * empty string as "not known yet" and starts GetMarketNameRunnable.
     */
    public static String getDeviceMarketName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("KEY_MARKET_NAME", "");
    }

    /**
     * A null name is ignored, so an earlier stored value is never replaced by null. apply updates
     * the in-memory preferences at once, so a read right after sees the new value, and writes to
     * disk in the background.
     */
    public static void saveDeviceMarketName(Context context, String deviceTradeName) {
        if (deviceTradeName != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("KEY_MARKET_NAME", deviceTradeName);
            editor.apply();
        }
    }


    /**
     * Loads checkup rows and distributes them. The eight lists are allocated before the query, so
     * every early return (query exception, null cursor or zero rows) leaves empty lists rather
     * than null ones, and the layout loops simply draw nothing. With rows present, the method
     * fills failedItems, chooses reportDate, files each item by group and advanced flag, and
     * finally sorts every list.
     */
    private void queryCheckup() {
        List<Checkup> checkups = new ArrayList<>();
        outerDevices = new ArrayList<>();
        wirelessDevices = new ArrayList<>();
        innerDevices = new ArrayList<>();
        sensors = new ArrayList<>();

        outerDevicesAdv = new ArrayList<>();
        wirelessDevicesAdv = new ArrayList<>();
        innerDevicesAdv = new ArrayList<>();
        sensorsAdv = new ArrayList<>();

        Cursor c;
        // The selected columns go to the Checkup constructor by position: id, group, name,
        // picture, result, score, date and advanced flag. Reordering them means changing both
        // getInt/getString sequences below. strftime yields the date followed by a trailing space.
        String sql = "SELECT item_id, item_group, item_name, item_pic, item_result, item_score, strftime('%Y/%m/%d ', item_date), is_adv FROM checkup_info WHERE item_enabled=1 AND item_support=1 ORDER BY item_group, item_id ASC";
        try {
            c = FriendDbHelper.rawQuery(this, "phonedoctor.db", sql, null);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (c == null) {
            return;
        }
        if (c.getCount() == 0) {
            c.close();
            return;
        }

        // The count check above guarantees that moveToFirst lands on a row. That row is read here,
        // and each further row is read after moveToNext.
        c.moveToFirst();
        checkups.add(new Checkup(c.getInt(0), c.getInt(1), c.getString(2), c.getString(3), c.getInt(4), c.getInt(5), c.getString(6), c.getInt(7)));
        while (c.moveToNext()) {
            checkups.add(new Checkup(c.getInt(0), c.getInt(1), c.getString(2), c.getString(3), c.getInt(4), c.getInt(5), c.getString(6), c.getInt(7)));
        }

        c.close();

        // parse reads from the start of the text and stops when the pattern is satisfied, so the
        // trailing space from the query does no harm. A date that fails to parse is caught below
        // and only drops that item from the date choice.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        Date currentDate = new Date();
        long minDiff = Long.MAX_VALUE;

        for (Checkup checkup : checkups) {
            // Same classification as sort() and the icon choice. A result of -1 means unknown and
            // never counts as a failure; any other result with a score other than 100 does.
            // Example: result 1 with score 80 is failed, while result -1 with score 0 is not.
            if (checkup.itemResult != -1 && checkup.itemScore != 100) {
                failedItems.add(checkup);
            }

            // the report date is the item date closest to now
            try {
                Date reportDay = dateFormat.parse(checkup.itemDate);
                if (reportDay != null) {
                    // The difference is absolute, so a date after today competes as well. Only a
                    // strictly smaller difference replaces the current choice, so on a tie the
                    // item met first in query order keeps reportDate.
                    long diff = Math.abs(currentDate.getTime() - reportDay.getTime());
                    if (diff < minDiff) {
                        minDiff = diff;
                        reportDate = checkup.itemDate;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!checkup.isAdv) {
                // An item_group outside 0 to 3 matches no case, so the item appears in neither
                // layout, although it may already have been added to failedItems above.
                switch (checkup.itemGroup) {
                    case 0:
                        outerDevices.add(checkup);
                        break;
                    case 1:
                        sensors.add(checkup);
                        break;
                    case 2:
                        innerDevices.add(checkup);
                        break;
                    case 3:
                        wirelessDevices.add(checkup);
                        break;
                }
            } else {
                switch (checkup.itemGroup) {
                    case 0:
                        outerDevicesAdv.add(checkup);
                        break;
                    case 1:
                        sensorsAdv.add(checkup);
                        break;
                    case 2:
                        innerDevicesAdv.add(checkup);
                        break;
                    case 3:
                        wirelessDevicesAdv.add(checkup);
                        break;
                }
            }

        }

        // Each field is replaced by the reordered copy that sort returns, so the layout loops walk
        // failed items first.
        outerDevices = sort(outerDevices);
        sensors = sort(sensors);
        innerDevices = sort(innerDevices);
        wirelessDevices = sort(wirelessDevices);

        outerDevicesAdv = sort(outerDevicesAdv);
        sensorsAdv = sort(sensorsAdv);
        innerDevicesAdv = sort(innerDevicesAdv);
        wirelessDevicesAdv = sort(wirelessDevicesAdv);
    }

    /**
     * Splits the items into failed, passed and unknown buckets and joins them in that order. Each
     * bucket keeps its input order, which here is the query's item_id order. Example: ids 1 pass,
     * 2 unknown, 3 fail, 4 pass become 3, 1, 4, 2. It returns a new list, and an empty input gives
     * an empty result.
     */
    private List<Checkup> sort(List<Checkup> checkups) {
        List<Checkup> failedItems = new ArrayList<>();
        List<Checkup> passItems = new ArrayList<>();
        List<Checkup> unknownItems = new ArrayList<>();
        List<Checkup> sortedItems = new ArrayList<>();

        for (Checkup item : checkups) {
            if (item.itemResult == -1) {
                unknownItems.add(item);
            } else if (item.itemScore == 100) {
                passItems.add(item);
            } else {
                failedItems.add(item);
            }
        }

        sortedItems.addAll(failedItems);
        sortedItems.addAll(passItems);
        sortedItems.addAll(unknownItems);
        return sortedItems;
    }

    /**
     * The text size is set in dp through COMPLEX_UNIT_DIP, so it scales with screen density. A
     * bgColor of 0, which every caller here passes, is fully transparent.
     */
    protected TextView customizeTextView(String text, float size, int bgColor, int gravity, int textColor) {
        TextView titleTv = new TextView(this);
        titleTv.setText(text);
        titleTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        titleTv.setBackgroundColor(bgColor);
        titleTv.setGravity(gravity);
        titleTv.setTextColor(textColor);
        return titleTv;
    }

    /**
     * Builds the on-screen report inside a ScrollView on backgroundLayer. Call order matters.
     * layoutSharedLayer runs first because it creates shareModelTv, which the market-name code at
     * the end writes. The repair button is added last so it sits above the scroll view. Each
     * group's items flow into a three-column grid, and height tracks the running vertical
     * position.
     */
    protected void doLayout() {
        backgroundLayer = new Layer(this, WIDTH_PIXELS, HEIGHT_PIXELS);
        backgroundLayer.setBackgroundColor(Color.WHITE);
        // Adds the share copy to backgroundLayer before the scroll view, so it is drawn
        // underneath. This also runs the slash-to-dot rewrite of reportDate before that value is
        // used below.
        layoutSharedLayer();
        ScrollView scrollView = new ScrollView(this);
        // The content layer takes the screen size as its base, and the ScrollView lets it grow
        // taller than the screen as rows are added.
        Layer layer = new Layer(this, WIDTH_PIXELS, HEIGHT_PIXELS);
        scrollView.addView(layer);

        RelativeLayout.LayoutParams params = backgroundLayer.generateNewLayout(0, 0, MATCH_PARENT, MATCH_PARENT, false);
        // Depends on setContentView in onCreate having run, because the root RelativeLayout comes
        // from the activity_report layout.
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.activity_main);
        relativeLayout.addView(backgroundLayer, params);
        backgroundLayer.addLayer(scrollView, 0, 0, MATCH_PARENT, MATCH_PARENT);

        ImageView shareImg = new ImageView(this);
        shareImg.setImageBitmap(Util.readBitMap(this, R.drawable.ic_share));
        // The share icon only starts the permission check. Rendering and sharing happen in
        // saveImage, and only once the permission is granted.
        shareImg.setOnClickListener(view -> {
            checkStoragePermission();
        });

        TextView titleTv = customizeTextView(getString(R.string.LOCALIZE_CHECKUP_REPORT_TITLE), 28, 0, Gravity.LEFT | Gravity.CENTER_VERTICAL, Color.BLACK);
        // Id 1 lets the share icon's RelativeLayout rules refer to the title, placing the icon to
        // its right and aligned with its top, 20 units away each way.
        titleTv.setId(1);
        RelativeLayout.LayoutParams params2 = layer.generateNewLayout(0, 0, 70, 70, true);
        params2.addRule(RelativeLayout.RIGHT_OF, 1);
        params2.addRule(RelativeLayout.ALIGN_TOP, 1);
        params2.leftMargin = layer.calW(20);
        params2.topMargin = layer.calH(20);
        layer.addView(shareImg, params2);
        layer.addLayer(titleTv, 50, 120, WRAP_CONTENT, WRAP_CONTENT);
        // By this point layoutSharedLayer has already turned the slashes into dots, so this
        // replace finds nothing to change. The date line sits below the title through the BELOW
        // rule on id 1.
        if (reportDate != null && !reportDate.isEmpty()) {
            reportDate = reportDate.replace("/", ".");
            TextView dateTitleTv = customizeTextView(reportDate, 16, 0, Gravity.LEFT, Color.BLACK);
            RelativeLayout.LayoutParams params5 = layer.generateNewLayout(50, 0, WRAP_CONTENT, WRAP_CONTENT, true);
            params5.addRule(RelativeLayout.BELOW, 1);
            layer.addView(dateTitleTv, params5);
        }
        ImageView stamp = new ImageView(this);
        stamp.setImageBitmap(Util.readBitMap(this, R.drawable.ic_stamp));
        // A positive rotation turns the stamp 20 degrees clockwise around its center.
        stamp.setRotation(20);
        layer.addLayer(stamp, 700, 150, 330, 330);

        ImageView closeImg = new ImageView(this);
        closeImg.setImageBitmap(Util.readBitMap(this, R.drawable.ic_close));
        layer.addLayer(closeImg, 970, 50, 60, 60);
        closeImg.setOnClickListener(view -> onCloseClick(view));


        ImageView phoneImg = new ImageView(this);
        phoneImg.setImageBitmap(Util.readBitMap(this, R.drawable.ic_phone));
        layer.addLayer(phoneImg, 50, 400, 80, 80);

        ImageView dateImg = new ImageView(this);
        dateImg.setImageBitmap(Util.readBitMap(this, R.drawable.ic_date));


        TextView modelTitleTv = customizeTextView(getString(R.string.LOCALIZE_CHECKUP_REPORT_MODEL), 16, 0, Gravity.LEFT, Color.LTGRAY);
        layer.addLayer(modelTitleTv, 50, 500, WRAP_CONTENT, WRAP_CONTENT);

        TextView dateTv = customizeTextView(getString(R.string.LOCALIZE_CHECKUP_REPORT_DATE), 16, 0, Gravity.LEFT, Color.LTGRAY);

        // Starts out as the raw Build.MODEL plus capacity. The market-name block at the end of
        // this method replaces it, either right away or when the background lookup finishes.
        modelTv = customizeTextView(Build.MODEL + " " + Util.getCapacity() + "GB", 18, 0, Gravity.LEFT, Color.DKGRAY);
        layer.addLayer(modelTv, 50, 550, WRAP_CONTENT, WRAP_CONTENT);

        TextView outerTv = customizeTextView(getString(R.string.LOCALIZE_ONGOING_GENERAL_TEST), 22, 0, Gravity.LEFT, Color.BLACK);
        outerTv.setBackgroundColor(Color.LTGRAY);
        outerTv.setPadding(layer.calW(30), 0, 0, 0);
        layer.addLayer(outerTv, 20, 650, 1040, WRAP_CONTENT);

        TextView outerGrp1 = customizeTextView(getString(R.string.LOCALIZE_CHECKUP_GRP_1), 22, 0, Gravity.LEFT, Color.DKGRAY);
        layer.addLayer(outerGrp1, 50, 750, WRAP_CONTENT, WRAP_CONTENT);

        // Item i goes in row i/3 and column i%3. The columns sit at x 50, 385 and 720, each 305
        // wide, and rows are 130 apart starting at 850. Example: with 7 items, item 6 lands in row
        // 2 at 850+260=1110, column 0. With an empty list, height stays 850.
        int height = 850;
        int rowTop;
        for (int i = 0; i < outerDevices.size(); i++) {
            int resid;
            Checkup checkup = outerDevices.get(i);
            String itemName = checkup.itemName;
            // Item names from the database are looked up as string resources in the
            // com.lanlera.PhoneDoctorPlus2 package; with no such resource the raw name is shown. The
            // same lookup and icon choice repeat in every group loop.
            int id = getResources().getIdentifier("com.lanlera.PhoneDoctorPlus2" + ":string/" + checkup.itemName, null, null);
            if (id != 0) {
                itemName = getString(id);
            }

            if (checkup.itemResult != -1) {
                if (checkup.itemScore == 100) {
                    resid = R.drawable.ic_pass;
                } else {
                    resid = R.drawable.ic_fail;
                }
            } else {
                resid = R.drawable.ic_unknown;
            }

            ResultLayer resultLayer = new ResultLayer(this, WIDTH_PIXELS, HEIGHT_PIXELS, itemName, resid);
            // Computed from the constant 850 rather than a rowTop, which gives the same rows
            // because this first grid always starts at 850.
            height = i / 3 * 130 + 850;
            switch (i % 3) {
                case 0:
                    layer.addLayer(resultLayer, 50, height, 305, WRAP_CONTENT);
                    break;
                case 1:
                    layer.addLayer(resultLayer, 385, height, 305, WRAP_CONTENT);
                    break;
                case 2:
                    layer.addLayer(resultLayer, 720, height, 305, WRAP_CONTENT);
                    break;
            }
        }
        // After each grid, height is the top of its last row, or the header position when the
        // group is empty. Adding 150 places the next header below it. Example: from 1110 the
        // sensors header goes at 1260 and its first row at 1360.
        height += 150;
        TextView sensorsTV = customizeTextView(getString(R.string.LOCALIZE_CHECKUP_GRP_2), 22, 0, Gravity.LEFT, Color.DKGRAY);
        layer.addLayer(sensorsTV, 50, height, WRAP_CONTENT, WRAP_CONTENT);

        height += 100;
        // rowTop fixes the first row of this group so that each item's row can be recomputed from
        // it.
        rowTop = height;
        for (int i = 0; i < sensors.size(); i++) {
            int resid;
            Checkup checkup = sensors.get(i);
            String itemName = checkup.itemName;
            int id = getResources().getIdentifier("com.lanlera.PhoneDoctorPlus2" + ":string/" + checkup.itemName, null, null);
            if (id != 0) {
                itemName = getString(id);
            }

            if (checkup.itemResult != -1) {
                if (checkup.itemScore == 100) {
                    resid = R.drawable.ic_pass;
                } else {
                    resid = R.drawable.ic_fail;
                }
            } else {
                resid = R.drawable.ic_unknown;
            }

            ResultLayer resultLayer = new ResultLayer(this, WIDTH_PIXELS, HEIGHT_PIXELS, itemName, resid);
            height = rowTop + i / 3 * 130;
            switch (i % 3) {
                case 0:
                    layer.addLayer(resultLayer, 50, height, 305, WRAP_CONTENT);
                    break;
                case 1:
                    layer.addLayer(resultLayer, 385, height, 305, WRAP_CONTENT);
                    break;
                case 2:
                    layer.addLayer(resultLayer, 720, height, 305, WRAP_CONTENT);
                    break;
            }
        }

        height += 150;
        TextView innerTV = customizeTextView(getString(R.string.LOCALIZE_CHECKUP_GRP_3), 22, 0, Gravity.LEFT, Color.DKGRAY);
        layer.addLayer(innerTV, 50, height, WRAP_CONTENT, WRAP_CONTENT);

        height += 100;
        rowTop = height;
        for (int i = 0; i < innerDevices.size(); i++) {
            int resid;
            Checkup checkup = innerDevices.get(i);
            String itemName = checkup.itemName;
            int id = getResources().getIdentifier("com.lanlera.PhoneDoctorPlus2" + ":string/" + checkup.itemName, null, null);
            if (id != 0) {
                itemName = getString(id);
            }

            if (checkup.itemResult != -1) {
                if (checkup.itemScore == 100) {
                    resid = R.drawable.ic_pass;
                } else {
                    resid = R.drawable.ic_fail;
                }
            } else {
                resid = R.drawable.ic_unknown;
            }

            ResultLayer resultLayer = new ResultLayer(this, WIDTH_PIXELS, HEIGHT_PIXELS, itemName, resid);
            height = rowTop + i / 3 * 130;
            switch (i % 3) {
                case 0:
                    layer.addLayer(resultLayer, 50, height, 305, WRAP_CONTENT);
                    break;
                case 1:
                    layer.addLayer(resultLayer, 385, height, 305, WRAP_CONTENT);
                    break;
                case 2:
                    layer.addLayer(resultLayer, 720, height, 305, WRAP_CONTENT);
                    break;
            }
        }

        height += 150;
        TextView wirelessTV = customizeTextView(getString(R.string.LOCALIZE_CHECKUP_GRP_4), 22, 0, Gravity.LEFT, Color.DKGRAY);
        layer.addLayer(wirelessTV, 50, height, WRAP_CONTENT, WRAP_CONTENT);

        height += 100;
        rowTop = height;
        for (int i = 0; i < wirelessDevices.size(); i++) {
            int resid;
            Checkup checkup = wirelessDevices.get(i);
            String itemName = checkup.itemName;
            int id = getResources().getIdentifier("com.lanlera.PhoneDoctorPlus2" + ":string/" + checkup.itemName, null, null);
            if (id != 0) {
                itemName = getString(id);
            }

            if (checkup.itemResult != -1) {
                if (checkup.itemScore == 100) {
                    resid = R.drawable.ic_pass;
                } else {
                    resid = R.drawable.ic_fail;
                }
            } else {
                resid = R.drawable.ic_unknown;
            }


            ResultLayer resultLayer = new ResultLayer(this, WIDTH_PIXELS, HEIGHT_PIXELS, itemName, resid);
            height = rowTop + i / 3 * 130;
            switch (i % 3) {
                case 0:
                    layer.addLayer(resultLayer, 50, height, 305, WRAP_CONTENT);
                    break;
                case 1:
                    layer.addLayer(resultLayer, 385, height, 305, WRAP_CONTENT);
                    break;
                case 2:
                    layer.addLayer(resultLayer, 720, height, 305, WRAP_CONTENT);
                    break;
            }
        }

        // The advanced banner matches the general banner: a light gray strip 1040 wide starting at
        // x 20, with its text padded 30 in from the left.
        height += 150;
        TextView advancedTv = customizeTextView(getString(R.string.LOCALIZE_ONGOING_ADVANCED_TEST), 22, 0, Gravity.LEFT, Color.BLACK);
        advancedTv.setBackgroundColor(Color.LTGRAY);
        advancedTv.setPadding(layer.calW(30), 0, 0, 0);
        layer.addLayer(advancedTv, 20, height, 1040, WRAP_CONTENT);

        // The advanced outer-device header and grid are always drawn, even with no items. The
        // other three advanced groups are drawn only when they have items.
        height += 100;
        TextView outerTv2 = customizeTextView(getString(R.string.LOCALIZE_CHECKUP_GRP_1), 22, 0, Gravity.LEFT, Color.DKGRAY);
        layer.addLayer(outerTv2, 50, height, WRAP_CONTENT, WRAP_CONTENT);

        height += 100;
        rowTop = height;
        for (int i = 0; i < outerDevicesAdv.size(); i++) {
            int resid;
            Checkup checkup = outerDevicesAdv.get(i);
            String itemName = checkup.itemName;
            int id = getResources().getIdentifier("com.lanlera.PhoneDoctorPlus2" + ":string/" + checkup.itemName, null, null);
            if (id != 0) {
                itemName = getString(id);
            }

            if (checkup.itemResult != -1) {
                if (checkup.itemScore == 100) {
                    resid = R.drawable.ic_pass;
                } else {
                    resid = R.drawable.ic_fail;
                }
            } else {
                resid = R.drawable.ic_unknown;
            }


            ResultLayer resultLayer = new ResultLayer(this, WIDTH_PIXELS, HEIGHT_PIXELS, itemName, resid);
            height = rowTop + i / 3 * 130;
            switch (i % 3) {
                case 0:
                    layer.addLayer(resultLayer, 50, height, 305, WRAP_CONTENT);
                    break;
                case 1:
                    layer.addLayer(resultLayer, 385, height, 305, WRAP_CONTENT);
                    break;
                case 2:
                    layer.addLayer(resultLayer, 720, height, 305, WRAP_CONTENT);
                    break;
            }
        }

        // An empty group adds neither a header nor vertical space, so the next section moves up.
        if (sensorsAdv.size() > 0) {
            height += 150;
            TextView sensorsAdvTV = customizeTextView(getString(R.string.LOCALIZE_CHECKUP_GRP_2), 22, 0, Gravity.LEFT, Color.DKGRAY);
            layer.addLayer(sensorsAdvTV, 50, height, WRAP_CONTENT, WRAP_CONTENT);

            height += 100;
            rowTop = height;
            for (int i = 0; i < sensorsAdv.size(); i++) {
                int resid;
                Checkup checkup = sensorsAdv.get(i);
                String itemName = checkup.itemName;
                int id = getResources().getIdentifier("com.lanlera.PhoneDoctorPlus2" + ":string/" + checkup.itemName, null, null);
                if (id != 0) {
                    itemName = getString(id);
                }

                if (checkup.itemResult != -1) {
                    if (checkup.itemScore == 100) {
                        resid = R.drawable.ic_pass;
                    } else {
                        resid = R.drawable.ic_fail;
                    }
                } else {
                    resid = R.drawable.ic_unknown;
                }


                ResultLayer resultLayer = new ResultLayer(this, WIDTH_PIXELS, HEIGHT_PIXELS, itemName, resid);
                height = rowTop + i / 3 * 130;
                switch (i % 3) {
                    case 0:
                        layer.addLayer(resultLayer, 50, height, 305, WRAP_CONTENT);
                        break;
                    case 1:
                        layer.addLayer(resultLayer, 385, height, 305, WRAP_CONTENT);
                        break;
                    case 2:
                        layer.addLayer(resultLayer, 720, height, 305, WRAP_CONTENT);
                        break;
                }
            }
        }

        if (innerDevicesAdv.size() > 0) {
            height += 150;
            TextView innerDevicesAdvTV = customizeTextView(getString(R.string.LOCALIZE_CHECKUP_GRP_3), 22, 0, Gravity.LEFT, Color.DKGRAY);
            layer.addLayer(innerDevicesAdvTV, 50, height, WRAP_CONTENT, WRAP_CONTENT);

            height += 100;
            rowTop = height;
            for (int i = 0; i < innerDevicesAdv.size(); i++) {
                int resid;
                Checkup checkup = innerDevicesAdv.get(i);
                String itemName = checkup.itemName;
                int id = getResources().getIdentifier("com.lanlera.PhoneDoctorPlus2" + ":string/" + checkup.itemName, null, null);
                if (id != 0) {
                    itemName = getString(id);
                }

                if (checkup.itemResult != -1) {
                    if (checkup.itemScore == 100) {
                        resid = R.drawable.ic_pass;
                    } else {
                        resid = R.drawable.ic_fail;
                    }
                } else {
                    resid = R.drawable.ic_unknown;
                }


                ResultLayer resultLayer = new ResultLayer(this, WIDTH_PIXELS, HEIGHT_PIXELS, itemName, resid);
                height = rowTop + i / 3 * 130;
                switch (i % 3) {
                    case 0:
                        layer.addLayer(resultLayer, 50, height, 305, WRAP_CONTENT);
                        break;
                    case 1:
                        layer.addLayer(resultLayer, 385, height, 305, WRAP_CONTENT);
                        break;
                    case 2:
                        layer.addLayer(resultLayer, 720, height, 305, WRAP_CONTENT);
                        break;
                }
            }
        }

        if (wirelessDevicesAdv.size() > 0) {
            height += 150;
            TextView wirelessDevicesAdvTV = customizeTextView(getString(R.string.LOCALIZE_CHECKUP_GRP_4), 22, 0, Gravity.LEFT, Color.DKGRAY);
            layer.addLayer(wirelessDevicesAdvTV, 50, height, WRAP_CONTENT, WRAP_CONTENT);

            height += 100;
            rowTop = height;
            for (int i = 0; i < wirelessDevicesAdv.size(); i++) {
                int resid;
                Checkup checkup = wirelessDevicesAdv.get(i);
                String itemName = checkup.itemName;
                int id = getResources().getIdentifier("com.lanlera.PhoneDoctorPlus2" + ":string/" + checkup.itemName, null, null);
                if (id != 0) {
                    itemName = getString(id);
                }

                if (checkup.itemResult != -1) {
                    if (checkup.itemScore == 100) {
                        resid = R.drawable.ic_pass;
                    } else {
                        resid = R.drawable.ic_fail;
                    }
                } else {
                    resid = R.drawable.ic_unknown;
                }


                ResultLayer resultLayer = new ResultLayer(this, WIDTH_PIXELS, HEIGHT_PIXELS, itemName, resid);
                height = rowTop + i / 3 * 130;
                switch (i % 3) {
                    case 0:
                        layer.addLayer(resultLayer, 50, height, 305, WRAP_CONTENT);
                        break;
                    case 1:
                        layer.addLayer(resultLayer, 385, height, 305, WRAP_CONTENT);
                        break;
                    case 2:
                        layer.addLayer(resultLayer, 720, height, 305, WRAP_CONTENT);
                        break;
                }
            }
        }

        // A transparent block starting 120 below the top of the last row and 120 tall, so the
        // scroll content extends past the final grid row.
        ImageView bottom = new ImageView(ReportActivity.this);
        bottom.setBackgroundColor(Color.TRANSPARENT);
        layer.addLayer(bottom, 0, height + 120, MATCH_PARENT, 120);


        // A cached name is shown at once on both the on-screen and the share copy. Otherwise a
        // background thread looks it up and updates both views later.
        if (getDeviceMarketName(this) != null && !getDeviceMarketName(this).isEmpty()) {
            String marketName = String.format("%1$s %2$sGB", getDeviceMarketName(ReportActivity.this), Util.getCapacity());
            modelTv.setText(marketName);
            shareModelTv.setText(marketName);
        } else {
            new Thread(new GetMarketNameRunnable()).start();
        }

        // Runs after the scroll view is in place, so the button is layered above the report
        // content.
        layoutRepairInsuranceBtn();
    }

    /**
     * The button is always created with its click handler, but it is added to the screen only for
     * a zh-TW locale with an enabled repairConfig. Whether or not insuranceConfig is also enabled,
     * it goes at 880, 1720 with side 150. The failed image and the bounce are set only when
     * failedItems is non-empty.
     */
    private void layoutRepairInsuranceBtn() {
        repairBtn = new ImageView(this);
        repairBtn.setBackgroundResource(R.drawable.button_bg_round);
        repairBtn.setImageBitmap(Util.readBitMap(this, R.drawable.repair_counseling));
        repairBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
        repairBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("Action", "Repair");
                // getApplication must return an AnalyticsApp, or this cast throws
                // ClassCastException. The event records the tap as Action=Repair under the name
                // Report.
                FirebaseAnalytics firebaseAnalytics = ((AnalyticsApp) getApplication()).getFirebaseAnalytics();
                firebaseAnalytics.logEvent("Report", bundle);

                Intent intent = new Intent(ReportActivity.this, RepairWebViewActivity.class);
                intent.putExtra("DRAWER_ID", 2);
                startActivity(intent);

                isRepairClicked = true;

                // After a tap the normal image is restored and the bounce stops. Because the
                // layout is built only once, the failed state stays hidden for the rest of this
                // activity's life.
                repairBtn.setImageBitmap(Util.readBitMap(ReportActivity.this, R.drawable.repair_counseling));
                if (animatorRepair != null && animatorRepair.isRunning()) {
                    animatorRepair.cancel();
                }
            }
        });

        if (isTaiwan) {
            boolean isRepairConfigEnable = Constants.repairConfig != null && Constants.repairConfig.isEnabled();
            boolean isInsuranceConfigEnable = Constants.insuranceConfig != null && Constants.insuranceConfig.isEnabled();
            if (isRepairConfigEnable && isInsuranceConfigEnable) {
                // Added to backgroundLayer rather than to the scrolling content, so the button
                // stays put while the report scrolls.
                backgroundLayer.addSquareLayer(repairBtn, 880, 1720, 150);
            } else if (isRepairConfigEnable) {
                backgroundLayer.addSquareLayer(repairBtn, 880, 1720, 150);
            }

            if (failedItems != null && failedItems.size() > 0) {
                repairBtn.setImageBitmap(Util.readBitMap(this, R.drawable.repair_counseling_failed));
                // Seven values spread over 1000 ms give about 167 ms per step: a pause, a rise of
                // 30 and a drop, a rise of 15 and a drop, then another pause. INFINITE repetition
                // keeps it going until it is cancelled.
                animatorRepair = ObjectAnimator.ofFloat(
                        repairBtn, "translationY", 0, 0, -30, 0, -15, 0, 0);

                animatorRepair.setRepeatCount(ValueAnimator.INFINITE);
                animatorRepair.setDuration(1000);
                animatorRepair.start();
            }
        }
    }

    /**
     * Shows the overlay only when Constants.examReportConfig exists and is enabled, the dismissal
     * flag is unset and the locale is zh-TW. Tapping the dimmed background or the close icon hides
     * the overlay and saves the flag. Tapping the image runs the config's action and leaves the
     * overlay open.
     */
    private void layoutAdLayer() {
        ExamReportConfig examReportConfig = Constants.examReportConfig;

        if (examReportConfig != null && examReportConfig.isEnabled() && !isShowedAd(this) && isTaiwan) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // adLayer gets no id here, so a tap on the dimmed background reaches the
                    // default branch and behaves like the close icon.
                    switch (v.getId()) {
                        case CLOSE_ID:
                            adLayer.setVisibility(View.GONE);
                            saveShowedAd(ReportActivity.this);
                            break;

                        case IMAGE_ID:
                            handleAction(Constants.examReportConfig.getAction());
                            break;

                        default:
                            adLayer.setVisibility(View.GONE);
                            saveShowedAd(ReportActivity.this);
                            break;
                    }
                }
            };

            adLayer = new Layer(this, WIDTH_PIXELS, HEIGHT_PIXELS);
            RelativeLayout.LayoutParams lp = adLayer.generateNewLayout(0, 0, MATCH_PARENT, MATCH_PARENT, true);
            backgroundLayer.addView(adLayer, lp);
            // The color is black with an alpha of 0xAA (170 of 255), which dims the report behind
            // the overlay.
            adLayer.setBackgroundColor(Color.parseColor("#AA000000"));
            adLayer.setOnClickListener(listener);

            ImageView imageView = new ImageView(this);
            // The image comes from the config as Base64. decodeByteArray returns null when the
            // bytes are not a decodable image. In that case the overlay is hidden without saving
            // the flag, so a later build of this activity tries again.
            byte[] imageByte = Base64.decode(Constants.examReportConfig.getImageBase64(), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
            if (bitmap == null) {
                adLayer.setVisibility(View.GONE);
                return;
            }
            imageView.setImageBitmap(bitmap);
            imageView.setScaleType(ImageView.ScaleType.FIT_START);
            imageView.setId(IMAGE_ID);
            // The image handles its own taps, so a tap on the image does not reach the
            // background's listener and does not dismiss the overlay.
            imageView.setOnClickListener(listener);

            // The image spans x 180 to 900 from y 460. The close icon at x 830, y 470, 60 square,
            // therefore sits just inside the image's top-right corner.
            adLayer.addLayer(imageView, 180, 460, 720, 1000);

            ImageView closeIv = new ImageView(this);
            closeIv.setImageBitmap(Util.readBitMap(this, R.drawable.ic_close));
            closeIv.setId(CLOSE_ID);
            closeIv.setOnClickListener(listener);
            adLayer.addLayer(closeIv, 830, 470, 60, 60);
        }
    }


    /**
     * Tied to the close icon in doLayout. finish ends the activity without setting a result.
     */
    private void onCloseClick(View view) {
        finish();
    }

    /**
     * One result cell: a 40-square icon at the left and the item name starting at x 60, with a
     * width of -1, which equals MATCH_PARENT. As an inner class it can use customizeTextView and
     * its text styling.
     */
    class ResultLayer extends Layer {
        ImageView icon;
        TextView text;

        public ResultLayer(Context context, int WIDTH_PIXELS, int HEIGHT_PIXELS, String itemName, int resid) {
            super(context, WIDTH_PIXELS, HEIGHT_PIXELS);
            icon = new ImageView(context);
            icon.setImageBitmap(Util.readBitMap(context, resid));
            addLayer(icon, 0, 0, 40, 40);
            text = customizeTextView(itemName, 16, 0, Gravity.LEFT, 0xFF446D8C);
            // Dropping the font's extra top and bottom padding brings the first line of text
            // closer to the icon's top edge.
            text.setIncludeFontPadding(false);
            addLayer(text, 60, 0, -1, WRAP_CONTENT);
        }
    }

    /**
     * Builds the share copy. A left column 400 wide at x 50 holds the stamp, title, model and
     * date, and the results go to the right from x 520. The grouping matches doLayout, but cells
     * are 315 by 100 at x 550, 885 and 1220, rows are 120 apart, and the gap between sections is
     * 100, except the 150 before the advanced banner.
     */
    private void layoutSharedLayer() {
        ScrollView scrollView = new ScrollView(ReportActivity.this);
        // The nested vertical and horizontal scroll views measure their content without a limit in
        // either direction, so the layer takes its full width and height instead of being cut to
        // the screen. genViewBitmap can then draw every row.
        HorizontalScrollView hScrollView = new HorizontalScrollView(ReportActivity.this);
        scrollView.addView(hScrollView);
        sharedLayer = new Layer(ReportActivity.this, WIDTH_PIXELS, HEIGHT_PIXELS);

        // The copy takes the height its rows need, not the screen's.
        hScrollView.addView(sharedLayer, WRAP_CONTENT, WRAP_CONTENT);

        ImageView stamp = new ImageView(this);
        stamp.setImageBitmap(Util.readBitMap(this, R.drawable.ic_stamp));
        sharedLayer.addLayer(stamp, 50, 50, 400, 400);

        // Left transparent here. The white behind the shared image comes from the fill in
        // genViewBitmap.
        sharedLayer.setBackgroundColor(Color.TRANSPARENT);

        TextView titleTv = customizeTextView(getString(R.string.LOCALIZE_CHECKUP_REPORT_TITLE), 32, 0, Gravity.CENTER, Color.BLACK);
        sharedLayer.addLayer(titleTv, 50, 450, 400, WRAP_CONTENT);

        TextView outerTv = customizeTextView(getString(R.string.LOCALIZE_REPORT_GENERAL), 22, 0, Gravity.LEFT, Color.BLACK);
        outerTv.setBackgroundColor(Color.LTGRAY);
        outerTv.setPadding(sharedLayer.calW(30), 0, 0, 0);
        sharedLayer.addLayer(outerTv, 520, 100, 985, WRAP_CONTENT);

        TextView outerGrp1 = customizeTextView(getString(R.string.LOCALIZE_CHECKUP_GRP_1), 22, 0, Gravity.LEFT, Color.DKGRAY);
        sharedLayer.addLayer(outerGrp1, 550, 200, WRAP_CONTENT, WRAP_CONTENT);

        // Rows start at 300 and step by 120. Example: with 5 outer items, rows sit at 300 and 420,
        // height ends at 420, the sensors header goes at 520, and the first sensor row at 620.
        int height = 300;
        int rowTop;
        for (int i = 0; i < outerDevices.size(); i++) {
            int resid;
            Checkup checkup = outerDevices.get(i);
            String itemName = checkup.itemName;
            int id = getResources().getIdentifier("com.lanlera.PhoneDoctorPlus2" + ":string/" + checkup.itemName, null, null);
            if (id != 0) {
                itemName = getString(id);
            }

            if (checkup.itemResult != -1) {
                if (checkup.itemScore == 100) {
                    resid = R.drawable.ic_pass;
                } else {
                    resid = R.drawable.ic_fail;
                }
            } else {
                resid = R.drawable.ic_unknown;
            }

            ResultLayer resultLayer = new ResultLayer(this, WIDTH_PIXELS, HEIGHT_PIXELS, itemName, resid);
            height = 300 + i / 3 * 120;
            switch (i % 3) {
                case 0:
                    sharedLayer.addLayer(resultLayer, 550, height, 315, 100);
                    break;
                case 1:
                    sharedLayer.addLayer(resultLayer, 885, height, 315, 100);
                    break;
                case 2:
                    sharedLayer.addLayer(resultLayer, 1220, height, 315, 100);
                    break;
            }
        }
        height += 100;
        TextView sensorsTV = customizeTextView(getString(R.string.LOCALIZE_CHECKUP_GRP_2), 22, 0, Gravity.LEFT, Color.DKGRAY);
        sharedLayer.addLayer(sensorsTV, 550, height, WRAP_CONTENT, WRAP_CONTENT);

        height += 100;
        rowTop = height;
        for (int i = 0; i < sensors.size(); i++) {
            int resid;
            Checkup checkup = sensors.get(i);
            String itemName = checkup.itemName;
            int id = getResources().getIdentifier("com.lanlera.PhoneDoctorPlus2" + ":string/" + checkup.itemName, null, null);
            if (id != 0) {
                itemName = getString(id);
            }

            if (checkup.itemResult != -1) {
                if (checkup.itemScore == 100) {
                    resid = R.drawable.ic_pass;
                } else {
                    resid = R.drawable.ic_fail;
                }
            } else {
                resid = R.drawable.ic_unknown;
            }


            ResultLayer resultLayer = new ResultLayer(this, WIDTH_PIXELS, HEIGHT_PIXELS, itemName, resid);
            height = rowTop + i / 3 * 120;
            switch (i % 3) {
                case 0:
                    sharedLayer.addLayer(resultLayer, 550, height, 315, 100);
                    break;
                case 1:
                    sharedLayer.addLayer(resultLayer, 885, height, 315, 100);
                    break;
                case 2:
                    sharedLayer.addLayer(resultLayer, 1220, height, 315, 100);
                    break;
            }
        }

        height += 100;
        TextView innerTV = customizeTextView(getString(R.string.LOCALIZE_CHECKUP_GRP_3), 22, 0, Gravity.LEFT, Color.DKGRAY);
        sharedLayer.addLayer(innerTV, 550, height, WRAP_CONTENT, WRAP_CONTENT);

        height += 100;
        rowTop = height;
        for (int i = 0; i < innerDevices.size(); i++) {
            int resid;
            Checkup checkup = innerDevices.get(i);
            String itemName = checkup.itemName;
            int id = getResources().getIdentifier("com.lanlera.PhoneDoctorPlus2" + ":string/" + checkup.itemName, null, null);
            if (id != 0) {
                itemName = getString(id);
            }

            if (checkup.itemResult != -1) {
                if (checkup.itemScore == 100) {
                    resid = R.drawable.ic_pass;
                } else {
                    resid = R.drawable.ic_fail;
                }
            } else {
                resid = R.drawable.ic_unknown;
            }


            ResultLayer resultLayer = new ResultLayer(this, WIDTH_PIXELS, HEIGHT_PIXELS, itemName, resid);
            height = rowTop + i / 3 * 120;
            switch (i % 3) {
                case 0:
                    sharedLayer.addLayer(resultLayer, 550, height, 315, 100);
                    break;
                case 1:
                    sharedLayer.addLayer(resultLayer, 885, height, 315, 100);
                    break;
                case 2:
                    sharedLayer.addLayer(resultLayer, 1220, height, 315, 100);
                    break;
            }
        }

        height += 100;
        TextView wirelessTV = customizeTextView(getString(R.string.LOCALIZE_CHECKUP_GRP_4), 22, 0, Gravity.LEFT, Color.DKGRAY);
        sharedLayer.addLayer(wirelessTV, 550, height, WRAP_CONTENT, WRAP_CONTENT);

        height += 100;
        rowTop = height;
        for (int i = 0; i < wirelessDevices.size(); i++) {
            int resid;
            Checkup checkup = wirelessDevices.get(i);
            String itemName = checkup.itemName;
            int id = getResources().getIdentifier("com.lanlera.PhoneDoctorPlus2" + ":string/" + checkup.itemName, null, null);
            if (id != 0) {
                itemName = getString(id);
            }

            if (checkup.itemResult != -1) {
                if (checkup.itemScore == 100) {
                    resid = R.drawable.ic_pass;
                } else {
                    resid = R.drawable.ic_fail;
                }
            } else {
                resid = R.drawable.ic_unknown;
            }

            ResultLayer resultLayer = new ResultLayer(this, WIDTH_PIXELS, HEIGHT_PIXELS, itemName, resid);
            height = rowTop + i / 3 * 120;
            switch (i % 3) {
                case 0:
                    sharedLayer.addLayer(resultLayer, 550, height, 315, 100);
                    break;
                case 1:
                    sharedLayer.addLayer(resultLayer, 885, height, 315, 100);
                    break;
                case 2:
                    sharedLayer.addLayer(resultLayer, 1220, height, 315, 100);
                    break;
            }
        }

        height += 150;
        TextView advancedTv = customizeTextView(getString(R.string.LOCALIZE_REPORT_ADVANCED), 22, 0, Gravity.LEFT, Color.DKGRAY);
        advancedTv.setBackgroundColor(Color.LTGRAY);
        advancedTv.setPadding(sharedLayer.calW(30), 0, 0, 0);
        sharedLayer.addLayer(advancedTv, 520, height, 985, WRAP_CONTENT);

        height += 100;
        TextView outerTv2 = customizeTextView(getString(R.string.LOCALIZE_CHECKUP_GRP_1), 22, 0, Gravity.LEFT, Color.DKGRAY);
        sharedLayer.addLayer(outerTv2, 550, height, WRAP_CONTENT, WRAP_CONTENT);

        height += 100;
        rowTop = height;
        for (int i = 0; i < outerDevicesAdv.size(); i++) {
            int resid;
            Checkup checkup = outerDevicesAdv.get(i);
            String itemName = checkup.itemName;
            int id = getResources().getIdentifier("com.lanlera.PhoneDoctorPlus2" + ":string/" + checkup.itemName, null, null);
            if (id != 0) {
                itemName = getString(id);
            }

            if (checkup.itemResult != -1) {
                if (checkup.itemScore == 100) {
                    resid = R.drawable.ic_pass;
                } else {
                    resid = R.drawable.ic_fail;
                }
            } else {
                resid = R.drawable.ic_unknown;
            }


            ResultLayer resultLayer = new ResultLayer(this, WIDTH_PIXELS, HEIGHT_PIXELS, itemName, resid);
            height = rowTop + i / 3 * 120;
            switch (i % 3) {
                case 0:
                    sharedLayer.addLayer(resultLayer, 550, height, 315, 100);
                    break;
                case 1:
                    sharedLayer.addLayer(resultLayer, 885, height, 315, 100);
                    break;
                case 2:
                    sharedLayer.addLayer(resultLayer, 1220, height, 315, 100);
                    break;
            }
        }

        if (sensorsAdv.size() > 0) {
            height += 100;
            TextView sensorsAdvTV = customizeTextView(getString(R.string.LOCALIZE_CHECKUP_GRP_2), 22, 0, Gravity.LEFT, Color.DKGRAY);
            sharedLayer.addLayer(sensorsAdvTV, 550, height, WRAP_CONTENT, WRAP_CONTENT);

            height += 100;
            rowTop = height;
            for (int i = 0; i < sensorsAdv.size(); i++) {
                int resid;
                Checkup checkup = sensorsAdv.get(i);
                String itemName = checkup.itemName;
                int id = getResources().getIdentifier("com.lanlera.PhoneDoctorPlus2" + ":string/" + checkup.itemName, null, null);
                if (id != 0) {
                    itemName = getString(id);
                }

                if (checkup.itemResult != -1) {
                    if (checkup.itemScore == 100) {
                        resid = R.drawable.ic_pass;
                    } else {
                        resid = R.drawable.ic_fail;
                    }
                } else {
                    resid = R.drawable.ic_unknown;
                }


                ResultLayer resultLayer = new ResultLayer(this, WIDTH_PIXELS, HEIGHT_PIXELS, itemName, resid);
                height = rowTop + i / 3 * 120;
                switch (i % 3) {
                    case 0:
                        sharedLayer.addLayer(resultLayer, 550, height, 315, 100);
                        break;
                    case 1:
                        sharedLayer.addLayer(resultLayer, 885, height, 315, 100);
                        break;
                    case 2:
                        sharedLayer.addLayer(resultLayer, 1220, height, 315, 100);
                        break;
                }
            }
        }

        if (innerDevicesAdv.size() > 0) {
            height += 100;
            TextView innerDevicesAdvTV = customizeTextView(getString(R.string.LOCALIZE_CHECKUP_GRP_3), 22, 0, Gravity.LEFT, Color.DKGRAY);
            sharedLayer.addLayer(innerDevicesAdvTV, 550, height, WRAP_CONTENT, WRAP_CONTENT);

            height += 100;
            rowTop = height;
            for (int i = 0; i < innerDevicesAdv.size(); i++) {
                int resid;
                Checkup checkup = innerDevicesAdv.get(i);
                String itemName = checkup.itemName;
                int id = getResources().getIdentifier("com.lanlera.PhoneDoctorPlus2" + ":string/" + checkup.itemName, null, null);
                if (id != 0) {
                    itemName = getString(id);
                }

                if (checkup.itemResult != -1) {
                    if (checkup.itemScore == 100) {
                        resid = R.drawable.ic_pass;
                    } else {
                        resid = R.drawable.ic_fail;
                    }
                } else {
                    resid = R.drawable.ic_unknown;
                }


                ResultLayer resultLayer = new ResultLayer(this, WIDTH_PIXELS, HEIGHT_PIXELS, itemName, resid);
                height = rowTop + i / 3 * 120;
                switch (i % 3) {
                    case 0:
                        sharedLayer.addLayer(resultLayer, 550, height, 315, 100);
                        break;
                    case 1:
                        sharedLayer.addLayer(resultLayer, 885, height, 315, 100);
                        break;
                    case 2:
                        sharedLayer.addLayer(resultLayer, 1220, height, 315, 100);
                        break;
                }
            }
        }

        if (wirelessDevicesAdv.size() > 0) {
            height += 100;
            TextView wirelessDevicesAdvTV = customizeTextView(getString(R.string.LOCALIZE_CHECKUP_GRP_4), 22, 0, Gravity.LEFT, Color.DKGRAY);
            sharedLayer.addLayer(wirelessDevicesAdvTV, 550, height, WRAP_CONTENT, WRAP_CONTENT);

            height += 100;
            rowTop = height;
            for (int i = 0; i < wirelessDevicesAdv.size(); i++) {
                int resid;
                Checkup checkup = wirelessDevicesAdv.get(i);
                String itemName = checkup.itemName;
                int id = getResources().getIdentifier("com.lanlera.PhoneDoctorPlus2" + ":string/" + checkup.itemName, null, null);
                if (id != 0) {
                    itemName = getString(id);
                }

                if (checkup.itemResult != -1) {
                    if (checkup.itemScore == 100) {
                        resid = R.drawable.ic_pass;
                    } else {
                        resid = R.drawable.ic_fail;
                    }
                } else {
                    resid = R.drawable.ic_unknown;
                }


                ResultLayer resultLayer = new ResultLayer(this, WIDTH_PIXELS, HEIGHT_PIXELS, itemName, resid);
                height = rowTop + i / 3 * 120;
                switch (i % 3) {
                    case 0:
                        sharedLayer.addLayer(resultLayer, 550, height, 315, 100);
                        break;
                    case 1:
                        sharedLayer.addLayer(resultLayer, 885, height, 315, 100);
                        break;
                    case 2:
                        sharedLayer.addLayer(resultLayer, 1220, height, 315, 100);
                        break;
                }
            }
        }

        // The left-column text is anchored to the final height, the top of the last result row
        // drawn. Example: with height 2000, the model title sits at 1750, the model at 1800, the
        // date title at 1950 and the date at 2000, ending level with the result column.
        TextView modelTitleTv = customizeTextView(getString(R.string.LOCALIZE_CHECKUP_REPORT_MODEL), 16, 0, Gravity.LEFT, Color.LTGRAY);
        sharedLayer.addLayer(modelTitleTv, 50, height - 250, WRAP_CONTENT, WRAP_CONTENT);

        // shareModelTv is created here. doLayout's market-name block and GetMarketNameRunnable
        // both write to it, which is why this method must run before them.
        shareModelTv = customizeTextView(Build.MODEL + " " + Util.getCapacity() + "GB", 18, 0, Gravity.LEFT, Color.DKGRAY);
        sharedLayer.addLayer(shareModelTv, 50, height - 200, 400, WRAP_CONTENT);

        // This is the replace that actually turns the slashes into dots, because this method runs
        // first. It reassigns the field, so doLayout also sees the dotted form.
        if (reportDate != null && !reportDate.isEmpty()) {
            reportDate = reportDate.replace("/", ".");
            TextView reportDateTitleTv = customizeTextView(getString(R.string.LOCALIZE_CHECKUP_REPORT_DATE), 16, 0, Gravity.LEFT, Color.LTGRAY);
            sharedLayer.addLayer(reportDateTitleTv, 50, height - 50, WRAP_CONTENT, WRAP_CONTENT);

            TextView reportDateTv = customizeTextView(reportDate, 18, 0, Gravity.LEFT, Color.DKGRAY);
            sharedLayer.addLayer(reportDateTv, 50, height, WRAP_CONTENT, WRAP_CONTENT);
        }

        // placed off screen; only used to render the shared image
        backgroundLayer.addLayer(scrollView, 1920, 0, 1600, WRAP_CONTENT);
    }

    /**
     * Offers to open the app-details settings screen for package com.lanlera.PhoneDoctorPlus2,
     * where the permission can be granted by hand. The negative button only cancels. A touch
     * outside the dialog does not close it.
     */
    private void showPermitPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.LOCALIZE_CANNOT_GRANTED_PERMISSION);

        builder.setPositiveButton(R.string.LOCALIZE_COMMON_GO_TO_SETTING, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent myIntent = new Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                myIntent.setData(Uri.parse("package:com.lanlera.PhoneDoctorPlus2"));

                startActivity(myIntent);
            }
        });

        builder.setNegativeButton(R.string.LOCALIZE_CHECKUP_RESET_ALERT_NO, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });


        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Draws the view at its current size onto a white ARGB_8888 bitmap. The view must already be
     * laid out with a non-zero size, since createBitmap throws IllegalArgumentException for a zero
     * width or height. The white fill gives the transparent share layer an opaque background,
     * which JPEG needs because it has no alpha channel.
     */
    private Bitmap genViewBitmap(View v) {
        int w = v.getWidth();
        int h = v.getHeight();
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.WHITE);

        v.draw(c);
        return bmp;
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE through Util.checkPermissions. Only a grant leads on to
     * saveImage; a denial does nothing.
     */
    private void checkStoragePermission() {
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Util.checkPermissions(this, permissions, new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                saveImage();
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            }
        });
    }

    /**
     * Renders sharedLayer and writes it as picture.jpg in the cache directory, replacing any
     * earlier file. It then logs Action=share and opens a chooser for ACTION_SEND carrying the
     * image and the share text. An exception inside the try is logged, and no chooser appears.
     */
    private void saveImage() {
        Bitmap bitmap = genViewBitmap(sharedLayer);
        try {
            String path = getCacheDir().getAbsolutePath() + "/picture.jpg";

            final File tempFile = new File(path);
            if (!tempFile.exists()) {
                tempFile.createNewFile();
            }
            File file = new File(path);
            OutputStream fout = new FileOutputStream(file);
            // 80 is the JPEG quality on a scale of 0 to 100. The stream is flushed and closed
            // before the URI is handed to another app, so the file is complete when it is read.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
            fout.flush();
            fout.close();

            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(this, AUTHORITY, file);
            } else {
                uri = Uri.fromFile(file);
            }

            Bundle bundle = new Bundle();
            bundle.putString("Action", "share");
            FirebaseAnalytics firebaseAnalytics = ((AnalyticsApp) getApplication()).getFirebaseAnalytics();
            firebaseAnalytics.logEvent("Report", bundle);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // Grants the receiving app read access to the content URI. Without it, the receiver
            // could not open the FileProvider URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.LOCALIZE_ABOUT_SHARE_MSG));
            shareIntent.setType("image/jpg");
            startActivity(Intent.createChooser(shareIntent, "Share with"));

        } catch (Exception e) {
            Log.d("TAG", "saveImage: ");
            e.printStackTrace();
        }
    }

    /**
     * Builds a chooser listing the apps that handle the prototype's action and MIME type, leaving
     * out any package named in blackListPackage. Each kept app gets a clone of the prototype
     * pinned to its package and class, and the clones are ordered by label. Example: labels B, A,
     * C sort to A, B, C; C becomes the chooser's main intent and A and B go in
     * EXTRA_INITIAL_INTENTS. When no app remains, it falls back to a plain chooser over the
     * prototype.
     */
    private Intent generateCustomChooserIntent(Intent prototype, String[] blackListPackage) {
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        List<HashMap<String, String>> intentMetaInfo = new ArrayList<HashMap<String, String>>();
        Intent chooserIntent;

        // The query intent carries only the action and the type, so the prototype's extras and
        // data do not narrow which activities match.
        Intent dummy = new Intent(prototype.getAction());
        dummy.setType(prototype.getType());
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(dummy, 0);

        if (!resInfo.isEmpty()) {
            for (ResolveInfo resolveInfo : resInfo) {
                // An entry without activityInfo is skipped, because its package and class names
                // cannot be read.
                if (resolveInfo.activityInfo == null
                        || Arrays.asList(blackListPackage).contains(resolveInfo.activityInfo.packageName)) {
                    continue;
                }

                HashMap<String, String> info = new HashMap<String, String>();
                info.put("packageName", resolveInfo.activityInfo.packageName);
                info.put("className", resolveInfo.activityInfo.name);
                info.put("simpleName", String.valueOf(resolveInfo.activityInfo.loadLabel(getPackageManager())));
                intentMetaInfo.add(info);
            }

            if (!intentMetaInfo.isEmpty()) {
                // sorted by label
                Collections.sort(intentMetaInfo, new Comparator<HashMap<String, String>>() {
                    @Override
                    public int compare(HashMap<String, String> first,
                                       HashMap<String, String> second) {
                        String firstName = first.get("simpleName");
                        String secondName = second.get("simpleName");

                        // String.compareTo is case-sensitive, so labels starting with an uppercase
                        // letter sort before those starting with lowercase. String.valueOf above
                        // makes sure neither label is null.
                        return firstName.compareTo(secondName);
                    }
                });

                for (HashMap<String, String> metaInfo : intentMetaInfo) {
                    Intent targetedShareIntent = (Intent) prototype.clone();
                    targetedShareIntent.setPackage(metaInfo.get("packageName"));
                    targetedShareIntent.setClassName(metaInfo.get("packageName"), metaInfo.get("className"));
                    targetedShareIntents.add(targetedShareIntent);
                }

                // The last intent is removed before toArray, so the chooser's main target is not
                // listed a second time among the initial intents.
                chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), "share");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                return chooserIntent;
            }
        }

        return Intent.createChooser(prototype, "share");
    }

    /**
     * Acts only on a URI whose scheme, lowercased, starts with "sogigo" and whose action query
     * parameter is "browser" or "tab". Any other URI, including one with no action, is ignored.
     * The target address comes from the url query parameter through parseUrl.
     */
    private void handleAction(String actionUrl) {
        Uri uri = Uri.parse(actionUrl);
        if (uri == null || uri.getScheme() == null || !uri.getScheme().toLowerCase().startsWith("sogigo")) {
            return;
        }

        String action = uri.getQueryParameter("action");
        if (action == null) {
            return;
        }

        switch (action) {
            case "browser":
                openUrlWithBrowser(uri);
                break;

            case "tab":
                openUrlWithCustomTab(uri);
                break;
        }
    }

    /**
     * Opens the url query parameter in a Custom Tab, with instant apps turned off so the link is
     * not opened as an instant app. A missing or empty url makes it return without doing anything.
     */
    private void openUrlWithCustomTab(Uri uri) {
        Bundle bundle = new Bundle();
        bundle.putString("Action", "tab");

        String url = parseUrl(uri);
        if (url == null || url.isEmpty()) {
            return;
        }
        Uri destination = Uri.parse(url);

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setExitAnimations(this, 0, 0);
        builder.setInstantAppsEnabled(false);
        builder.setStartAnimations(this, 0, 0);
        CustomTabsIntent intent = builder.build();
        intent.launchUrl(this, destination);
    }

    private void openUrlWithBrowser(Uri uri) {
        Bundle bundle = new Bundle();
        bundle.putString("Action", "browser");

        String url = parseUrl(uri);
        if (url == null || url.isEmpty()) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK starts the viewer in its own task. The resolveActivity check means nothing
        // happens when no app can show the URL, instead of an ActivityNotFoundException.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }


    /**
     * Returns the url query parameter when it is present and non-empty, otherwise an empty string,
     * so it never returns null.
     */
    private String parseUrl(Uri uri) {
        if (uri.getQueryParameter("url") != null && !uri.getQueryParameter("url").isEmpty()) {
            return uri.getQueryParameter("url");
        }

        return "";
    }

    /**
     * Reads the dismissal flag, which stays false until saveShowedAd runs. It lives in the default
     * preferences, so it persists across launches.
     */
    public boolean isShowedAd(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).
                getBoolean(KEY_IS_SHOWED_AD, false);
    }


    private void saveShowedAd(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(KEY_IS_SHOWED_AD, true);
        editor.apply();
    }

    /**
     * queryCheckup runs on every start and refreshes the lists and reportDate, and it appends
     * again to failedItems. The views, however, are built only on this instance's first start, so
     * later starts do not redraw. The screen size is read just before doLayout, and the overlay is
     * added after it so that it lies on top of backgroundLayer.
     */
    @Override
    protected void onStart() {
        super.onStart();
        queryCheckup();
        if (backgroundLayer == null) {
            WIDTH_PIXELS = getResources().getDisplayMetrics().widthPixels;
            HEIGHT_PIXELS = getResources().getDisplayMetrics().heightPixels;
            doLayout();
            layoutAdLayer();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 4661 together with RESULT_OK passes an OK result back to the caller
        // and closes this screen. Every other result is ignored.
        if (requestCode == 4661 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because the platform throws AndroidRuntimeException
        // when a window feature is requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_report);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        jsonHelper = new JsonHelper();
        restHelper = new RESTHelper(this);
        // Allocated here, once, before onStart's queryCheckup first appends to it.
        failedItems = new ArrayList<>();
        Locale currentLocale = Util.getCurrentLocale(this);

        // Util.getCurrentLocale may return null, and then isTaiwan stays false. Both parts of the
        // locale are compared without regard to case.
        if (currentLocale != null && currentLocale.getCountry().equalsIgnoreCase("tw")
                && currentLocale.getLanguage().equalsIgnoreCase("zh")) {
            isTaiwan = true;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the endless bounce, which would otherwise keep running and hold on to the repair
        // button after the activity is gone.
        if (animatorRepair != null) {
            animatorRepair.cancel();
        }
        super.onDestroy();
    }
}
