/*
 * Builds the tiles of an about screen: getGrid maps a slot index from 0 to 7 to an object that
 * supplies an icon resource id, a label and a click handler. Each tile is created on first request
 * and reused after that. The inner tile classes all read the shared activity for resources,
 * strings, dialogs and starting other apps. Slots 1 to 3 copy a localized image from assets into
 * the external cache through copyFilefromAssets, wrap it in a URI and send it to the first
 * installed app whose package matches a fixed prefix. When no app matches, they fall back to
 * showAlert, which offers a download page. The other tiles open a website, compose mail, or
 * confirm in a dialog before mailing.
 */
package com.lanlera.PhoneDoctorPlus.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;

import androidx.core.content.FileProvider;

import com.lanlera.PhoneDoctorPlus.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

public class AboutGridGenerator {
    /**
     * Content URI authority passed to FileProvider.getUriForFile; it has to equal the authority of
     * a FileProvider declared for this app, or getUriForFile fails.
     */
    private static final String AUTHORITY = "com.lanlera.PhoneDoctorPlus2.fileProvider";
    /**
     * Supplies resources, strings, assets, the package manager and the context for dialogs and
     * started activities; every inner tile class reaches it through the enclosing instance.
     */
    private Activity activity;

    /**
     * Lazy cache with one slot per tile index 0 to 7; a slot stays null until getGrid first builds
     * that tile, and slot 0 holds whichever flavor-specific tile matched.
     */
    private Grid[] grids = new Grid[8];

    /**
     * Contract between this generator and whatever lays out the tiles: an icon resource id, a
     * label, and a click handler, with every implementation here returning a new handler on each
     * call.
     */
    public interface Grid {
        int getImageRes();

        String getString();

        OnClickListener getOnClickListener();
    }

    public AboutGridGenerator(Activity activity) {
        this.activity = activity;
    }

    /**
     * Streams in 1024-byte chunks until read returns -1, writing only the count actually read so a
     * short final chunk is not padded; neither stream is closed here, the caller owns both.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Copies asset fname to destination/fname and returns that path, or the empty string if
     * opening, creating or copying fails; callers treat the empty string as the signal to stop.
     * For example fname about_shareimg_en.png with destination /cache gives
     * /cache/about_shareimg_en.png.
     */
    private String copyFilefromAssets(String fname, String destination) {
        String destinationFileName = "";
        AssetManager assetManager = this.activity.getAssets();

        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(fname);
            File outFile = new File(destination, fname);
            // FileOutputStream creates the file or truncates one already there, so a repeated
            // click overwrites the earlier copy.
            out = new FileOutputStream(outFile);
            copyFile(in, out);
            // Assigned only after copyFile returns, so a failure partway leaves the result empty
            // even though a partial file may remain on disk.
            destinationFileName = outFile.getPath();
        } catch (IOException e) {
            Log.e("tag", "Failed to copy asset file: " + fname, e);
        }finally {
            // Each stream is closed in its own try so a failure closing one still lets the other
            // close; close errors are ignored because the result has already been decided.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // NOOP
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // NOOP
                }
            }
        }
        return destinationFileName;
    }

    /**
     * Shows a two-button dialog whose title, message and button labels are string resource ids;
     * only the positive button acts, opening url through Util.openWebsite.
     */
    private void showAlert(int title, int msg, int confirm, int cancel, String url) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(msg);
        alertBuilder.setPositiveButton(confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Util.openWebsite(activity, url);
            }
        });

        // The empty handler still gives the dialog a cancel button; tapping it only dismisses the
        // dialog.
        alertBuilder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = alertBuilder.create();
        dialog.show();
    }

    /**
     * Returns the tile for slot i, building it on first call and returning the cached object
     * afterwards, so two calls with 2 give the same object. Indexes outside 0 to 7 get a new
     * DefaultGrid7 on every call, never stored in grids.
     */
    public Grid getGrid(int i) {
        Grid grid;
        switch (i) {
            case 0:
                // The flavor comes from a constant string literal rather than runtime data, and
                // this check runs on every call before the cache is consulted.
                ProductFlavor productFlavor = ProductFlavor.fromString("com.lanlera.PhoneDoctorPlus2");
                // When neither case matches, grids[0] stays null and control continues into case
                // 1, so slot 0 returns the same cached object as slot 1.
                switch (productFlavor) {
                    case PhoneDoctorPlus:
                        if (grids[0] == null) {
                            grid = new DefaultGrid0();
                            grids[0] = grid;
                        } else {
                            grid = grids[0];
                        }
                        return grid;
                    case BlueWave:
                        if (grids[0] == null) {
                            grid = new BlueWaveGrid0();
                            grids[0] = grid;
                        } else {
                            grid = grids[0];
                        }
                        return grid;
                }
                // other flavors fall through to grid 1
            case 1:
                if (grids[1] == null) {
                    grid = new DefaultGrid1();
                    grids[1] = grid;
                } else {
                    grid = grids[1];
                }
                return grid;

            case 2:
                if (grids[2] == null) {
                    grid = new DefaultGrid2();
                    grids[2] = grid;
                } else {
                    grid = grids[2];
                }
                return grid;

            case 3:
                if (grids[3] == null) {
                    grid = new DefaultGrid3();
                    grids[3] = grid;
                } else {
                    grid = grids[3];
                }
                return grid;

            case 4:
                if (grids[4] == null) {
                    grid = new DefaultGrid4();
                    grids[4] = grid;
                } else {
                    grid = grids[4];
                }
                return grid;
            case 5:
                if (grids[5] == null) {
                    grid = new DefaultGrid5();
                    grids[5] = grid;
                } else {
                    grid = grids[5];
                }
                return grid;
            case 6:
                if (grids[6] == null) {
                    grid = new DefaultGrid6();
                    grids[6] = grid;
                } else {
                    grid = grids[6];
                }
                return grid;
            case 7:
                if (grids[7] == null) {
                    grid = new DefaultGrid7();
                    grids[7] = grid;
                } else {
                    grid = grids[7];
                }
                return grid;
            default:
                return new DefaultGrid7();
        }
    }

    class DefaultGrid0 implements Grid {

        @Override
        public int getImageRes() {
            // getIdentifier resolves a package:type/name string at run time and returns 0 when
            // nothing matches, so a missing drawable yields 0 rather than an exception; every tile
            // looks up its icon this way.
            return activity.getResources().getIdentifier("com.lanlera.PhoneDoctorPlus2:drawable/about_five_star", null, null);
        }

        @Override
        public String getString() {
            return activity.getString(R.string.LOCALIZE_ABOUT_RATE);
        }

        @Override
        public OnClickListener getOnClickListener() {
            return new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.checkPlayStoreAndLaunch(activity, activity.getPackageName());
                }
            };
        }
    }

    /**
     * Slot 0 tile for the second flavor case: a fixed label rather than a localized resource, and
     * a click that opens a fixed web page.
     */
    class BlueWaveGrid0 implements Grid {

        @Override
        public int getImageRes() {
            return activity.getResources().getIdentifier("com.lanlera.PhoneDoctorPlus2:drawable/about_wave", null, null);
        }

        @Override
        public String getString() {
            return "Partner.example";
        }

        @Override
        public OnClickListener getOnClickListener() {
            return new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.openWebsite(activity,"http://partner.example/");
                }
            };
        }
    }

    /**
     * Slot 1 tile: shares the localized share image and share message with an installed app whose
     * package name starts with a fixed prefix.
     */
    class DefaultGrid1 implements Grid {

        @Override
        public int getImageRes() {
            return activity.getResources().getIdentifier("com.lanlera.PhoneDoctorPlus2:drawable/about_sina_weibo", null, null);
        }

        @Override
        public String getString() {
            return activity.getString(R.string.LOCALIZE_ABOUT_WEIBO);
        }

        @Override
        public OnClickListener getOnClickListener() {
            return new OnClickListener() {
                public void onClick(View v) {
                    // The asset name depends on the localized language string, e.g. a value of en
                    // gives about_shareimg_en.png, so each locale needs its own asset.
                    String fileName = "about_shareimg_" + activity.getString(R.string.LOCALIZE_LANG) + ".png";
                    // Assets are not plain files on disk, so the image is copied to the external
                    // cache first; an empty path means the copy failed and the click ends without
                    // any feedback.
                    String path = copyFilefromAssets(fileName, activity.getExternalCacheDir().toString());
                    if (path.isEmpty()) {
                        return;
                    }
                    File file = new File(path);
                    Uri uri;
                    if(Build.VERSION.SDK_INT >= 24){
                        uri = FileProvider.getUriForFile(activity, AUTHORITY, file);
                    } else {
                        uri = Uri.fromFile(file);
                    }
                    Log.i("weiboOnClick : ", file.getPath());
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    // Lets the receiving app read the content URI without holding a storage
                    // permission of its own.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.LOCALIZE_ABOUT_SHARE_MSG));
                    intent.putExtra(Intent.EXTRA_STREAM, uri);

                    PackageManager pm = activity.getPackageManager();
                    // Lists activities that accept this send intent in the default category; the
                    // loop takes the first whose package starts with the prefix, starts it and
                    // returns.
                    List<ResolveInfo> resInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    Iterator<ResolveInfo> iterator = resInfoList.iterator();

                    while (iterator.hasNext()) {
                        ResolveInfo resolveInfo = iterator.next();
                        String packageName = resolveInfo.activityInfo.packageName;
                        if (packageName != null && packageName.startsWith("com.sina.weibo")) {
                            // setPackage pins the intent to that one app, so no chooser appears.
                            intent.setPackage(packageName);

                            activity.startActivity(intent);
                            return;
                        }
                    }

                    // Reached only when no handler matched, including an empty list; the confirm
                    // button opens the store page for the missing app.
                    showAlert(R.string.LOCALIZE_ABOUT_HINT,
                            R.string.LOCALIZE_ABOUT_SINAWEIBO_NOT_INSTALL,
                            R.string.LOCALIZE_ABOUT_DOWNLOAD_NOW,
                            R.string.LOCALIZE_ABOUT_DOWNLOAD_SKIP,
                            "https://play.google.com/store/apps/details?id=com.sina.weibo");
                }
            };
        }
    }

    /**
     * Slot 2 tile: the same copy, URI and targeted-send flow as slot 1, with its own asset prefix
     * and package prefix.
     */
    class DefaultGrid2 implements Grid {

        @Override
        public int getImageRes() {
            return activity.getResources().getIdentifier("com.lanlera.PhoneDoctorPlus2:drawable/about_fb", null, null);
        }

        @Override
        public String getString() {
            return activity.getString(R.string.LOCALIZE_ABOUT_FACEBOOK);
        }

        @Override
        public OnClickListener getOnClickListener() {
            return new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Uses a different asset prefix from slots 1 and 3, so a language value of en
                    // needs about_fb_shareimg_en.png.
                    String fileName = "about_fb_shareimg_" + activity.getString(R.string.LOCALIZE_LANG) + ".png";
                    String path = copyFilefromAssets(fileName, activity.getExternalCacheDir().toString());
                    if (path.isEmpty()) {
                        return;
                    }
                    File file = new File(path);
                    Uri uri;
                    if(Build.VERSION.SDK_INT >= 24){
                        uri = FileProvider.getUriForFile(activity, AUTHORITY, file);
                    } else {
                        uri = Uri.fromFile(file);
                    }
                    Log.i("facebookOnClick : ", file.getPath());
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.LOCALIZE_ABOUT_SHARE_MSG));
                    intent.putExtra(Intent.EXTRA_STREAM, uri);

                    PackageManager pm = activity.getPackageManager();
                    List<ResolveInfo> resInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    Iterator<ResolveInfo> iterator = resInfoList.iterator();

                    while (iterator.hasNext()) {
                        ResolveInfo resolveInfo = iterator.next();
                        String packageName = resolveInfo.activityInfo.packageName;
                        if (packageName != null && packageName.startsWith("com.facebook.katana")) {
                            intent.setPackage(packageName);

                            activity.startActivity(intent);
                            return;
                        }
                    }

                    showAlert(R.string.LOCALIZE_ABOUT_HINT,
                            R.string.LOCALIZE_ABOUT_FACEBOOK_NOT_INSTALL,
                            R.string.LOCALIZE_ABOUT_DOWNLOAD_NOW,
                            R.string.LOCALIZE_ABOUT_DOWNLOAD_SKIP,
                            "https://play.google.com/store/apps/details?id=com.facebook.katana");
                }
            };
        }
    }

    /**
     * Slot 3 tile: the same flow and the same asset as slot 1, with its own share message and
     * package prefix.
     */
    class DefaultGrid3 implements Grid {

        @Override
        public int getImageRes() {
            return activity.getResources().getIdentifier("com.lanlera.PhoneDoctorPlus2:drawable/about_twitter", null, null);
        }

        @Override
        public String getString() {
            return activity.getString(R.string.LOCALIZE_ABOUT_TWITTER);
        }

        @Override
        public OnClickListener getOnClickListener() {
            return new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String fileName = "about_shareimg_" + activity.getString(R.string.LOCALIZE_LANG) + ".png";
                    String path = copyFilefromAssets(fileName, activity.getExternalCacheDir().toString());
                    if (path.isEmpty()) {
                        return;
                    }
                    File file = new File(path);
                    Uri uri;
                    if(Build.VERSION.SDK_INT >= 24){
                        uri = FileProvider.getUriForFile(activity, AUTHORITY, file);
                    } else {
                        uri = Uri.fromFile(file);
                    }
                    Log.i("twitterOnClick : ", file.getPath());
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Only this tile uses its own message string; slots 1 and 2 both send the
                    // general share message.
                    intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.LOCALIZE_ABOUT_TWITTER_SHARE_MSG));
                    intent.putExtra(Intent.EXTRA_STREAM, uri);

                    PackageManager pm = activity.getPackageManager();
                    List<ResolveInfo> resInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    Iterator<ResolveInfo> iterator = resInfoList.iterator();

                    while (iterator.hasNext()) {
                        ResolveInfo resolveInfo = iterator.next();
                        String packageName = resolveInfo.activityInfo.packageName;
                        if (packageName != null && packageName.startsWith("com.twitter.android")) {
                            intent.setPackage(packageName);

                            activity.startActivity(intent);
                            return;
                        }
                    }

                    showAlert(R.string.LOCALIZE_ABOUT_HINT,
                            R.string.LOCALIZE_ABOUT_TWITTER_NOT_INSTALL,
                            R.string.LOCALIZE_ABOUT_DOWNLOAD_NOW,
                            R.string.LOCALIZE_ABOUT_DOWNLOAD_SKIP,
                            "https://play.google.com/store/apps/details?id=com.twitter.android");
                }
            };
        }
    }

    /**
     * Slot 4 tile: composes an email with a localized subject and body and no recipient.
     */
    class DefaultGrid4 implements Grid {

        @Override
        public int getImageRes() {
            return activity.getResources().getIdentifier("com.lanlera.PhoneDoctorPlus2:drawable/about_friends", null, null);
        }

        @Override
        public String getString() {
            return activity.getString(R.string.LOCALIZE_ABOUT_FRIEND);
        }

        @Override
        public OnClickListener getOnClickListener() {
            return new OnClickListener() {
                public void onClick(View v) {

                    // ACTION_SENDTO with a bare mailto: URI limits matches to apps that handle
                    // mailto links; the chooser lets the user pick one under a localized title.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.LOCALIZE_ABOUT_FRIEND_MAIL_SUBJECT));
                    emailIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.LOCALIZE_ABOUT_FRIEND_MAIL_CONTENT));
                    emailIntent.setData(Uri.parse("mailto:"));
                    activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.LOCALIZE_ABOUT_CHOOSE_MAILSW)));
                }
            };
        }
    }

    /**
     * Slot 5 tile: the click opens a fixed website through Util.openWebsite.
     */
    class DefaultGrid5 implements Grid {

        @Override
        public int getImageRes() {
            return activity.getResources().getIdentifier("com.lanlera.PhoneDoctorPlus2:drawable/about_website", null, null);
        }

        @Override
        public String getString() {
            return activity.getString(R.string.LOCALIZE_ABOUT_WEBSITE);
        }

        @Override
        public OnClickListener getOnClickListener() {
            return new OnClickListener() {
                public void onClick(View v) {
                    Util.openWebsite(activity, "https://www.vendor-site.example/");
                }
            };
        }
    }

    /**
     * Slot 6 tile: asks for confirmation in a dialog before composing an email.
     */
    class DefaultGrid6 implements Grid {

        @Override
        public int getImageRes() {
            return activity.getResources().getIdentifier("com.lanlera.PhoneDoctorPlus2:drawable/about_contact_us", null, null);
        }

        @Override
        public String getString() {
            return activity.getString(R.string.LOCALIZE_ABOUT_CONTACT);
        }

        @Override
        public OnClickListener getOnClickListener() {
            return new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A new dialog is built on each click, so nothing is kept between clicks.
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                    dialogBuilder.setTitle(R.string.LOCALIZE_ABOUT_SENDMAIL_NOW);
                    dialogBuilder.setPositiveButton(R.string.LOCALIZE_ABOUT_SHARE_CONFIRM, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.LOCALIZE_ABOUT_CONTACT_MAIL_SUBJECT));
                            emailIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.LOCALIZE_ABOUT_CONTACT_MAIL_CONTENT));
                            // Unlike slot 4, the mailto URI carries a fixed recipient, so the
                            // chosen mail app opens already addressed.
                            emailIntent.setData(Uri.parse("mailto:help@support.example"));
                            activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.LOCALIZE_ABOUT_CHOOSE_MAILSW)));
                        }
                    });
                    // Cancel has an empty handler; tapping any dialog button dismisses it, so
                    // nothing further happens.
                    dialogBuilder.setNegativeButton(R.string.LOCALIZE_ABOUT_SHARE_CANCEL, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    final AlertDialog shareAlertDialog = dialogBuilder.create();
                    shareAlertDialog.show();
                }
            };
        }
    }

    /**
     * Slot 7 tile, also returned, uncached, for any index outside 0 to 7.
     */
    class DefaultGrid7 implements Grid {

        @Override
        public int getImageRes() {
            return activity.getResources().getIdentifier("com.lanlera.PhoneDoctorPlus2:drawable/about_tencent_weibo", null, null);
        }

        @Override
        public String getString() {
            return activity.getString(R.string.LOCALIZE_ABOUT_TENCENT);
        }

        @Override
        public OnClickListener getOnClickListener() {
            return new OnClickListener() {
                public void onClick(View v) {
                }
            };
        }
    }
}
