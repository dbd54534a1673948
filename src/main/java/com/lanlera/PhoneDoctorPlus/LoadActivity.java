/*
 * Runs the splash screen that prepares the local SQLite database and the remote configuration
 * before MainActivity opens. On its first layout pass it measures the navigation bar, copies the
 * bundled database on a new install, opens it, fires background HTTP requests that report the
 * device and check an unlock flag, and starts two worker threads. One worker fetches the exam
 * config. The other fetches device capability and test standards, falling back to saved or bundled
 * copies, then rebuilds CHECKUP_INFO from checkup.conf and marks items the hardware lacks as
 * unsupported. Each worker sets its own flag and posts to the handler, which moves on once both
 * flags are true.
 */
package com.lanlera.PhoneDoctorPlus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.base.view.CustomToast;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanlera.PhoneDoctorPlus.Service.UpdateNotificationInfoService;
import com.lanlera.PhoneDoctorPlus.entity.AudioStandard;
import com.lanlera.PhoneDoctorPlus.entity.ChargeStandard;
import com.lanlera.PhoneDoctorPlus.entity.ExamReportConfig;
import com.lanlera.PhoneDoctorPlus.entity.ExtraConfig;
import com.lanlera.PhoneDoctorPlus.entity.PlayerRule;
import com.lanlera.PhoneDoctorPlus.entity.RecorderRule;
import com.lanlera.PhoneDoctorPlus.entity.ValidationConfig;
import com.lanlera.PhoneDoctorPlus.util.AesUtil;
import com.lanlera.PhoneDoctorPlus.util.Constants;
import com.lanlera.PhoneDoctorPlus.util.DeviceCapability;
import com.lanlera.PhoneDoctorPlus.util.DeviceInfoUtil;
import com.lanlera.PhoneDoctorPlus.util.FriendDbHelper;
import com.lanlera.PhoneDoctorPlus.util.JsonHelper;
import com.lanlera.PhoneDoctorPlus.util.RESTHelper;
import com.lanlera.PhoneDoctorPlus.util.Util;
import com.lanlera.PhoneDoctorPlus.util.UuidHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class LoadActivity extends Activity
{
    private String TAG="TAG";
    /**
     * Helper for phonedoctor.db, assigned in openDB; every query method below, on the UI thread
     * and in the worker threads, needs openDB to have run first.
     */
    private FriendDbHelper friDbHp;
    private Thread sqlThread=null;
    /**
     * Shared by both worker threads and the parsing helpers to pull named fields out of the JSON
     * strings the server returns.
     */
    private JsonHelper jsonHelper=new JsonHelper();

    /**
     * Pixel heights measured once in the layout listener and read later by hideUnsupportItem on
     * the capability thread; 0 means no navigation bar view was found, or the decor view had no
     * size yet.
     */
    private int navigationBarHeight =0;
    private int screenHeight =0;

    /**
     * SharedPreferences file and key that hold the last accepted device-capability JSON, so an
     * offline start can reuse it.
     */
    private static final String SHARED_PREF_NAME = "device_capability";
    private static final String KEY_CAPABILITY = "KEY_CAPABILITY";

    /**
     * Completion flags of the two worker threads. Each thread sets its own flag on every path, and
     * the handler opens MainActivity only when both are true.
     */
    private boolean isGetCapabilityOk=false;
    private boolean isGetExamConfigOk=false;

    /**
     * Created on the UI thread, so handleMessage runs there even though the messages come from
     * worker threads. Each worker posts once, after setting its flag. If the exam thread finishes
     * first, its message sees the capability flag still false and does nothing, and the second
     * message moves on. If both finish before either message is handled, the first message
     * launches and finishes, and the second sees isFinishing and does nothing.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isGetCapabilityOk && isGetExamConfigOk && !isFinishing()) {
                //跳轉到主畫面
                Intent intent = new Intent(LoadActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Called at the start of loadItemConf. When isUpdated reports a new or changed app version,
     * every CHECKUP_INFO row is dropped so loadItemConf inserts them again from checkup.conf. The
     * is_adv column is added to an older database that lacks it before updateItemConf writes to
     * that column.
     */
    private void checkVersion()
    {
        if(isUpdated()==true) {
            //先砍舊資料，新的會在checkup.conf更新
            friDbHp.execSQL(this,"phonedoctor.db",String.format("DELETE FROM CHECKUP_INFO"));

            if(isFieldExist("CHECKUP_INFO","is_adv")==false){
                friDbHp.execSQL(this,"phonedoctor.db","ALTER TABLE CHECKUP_INFO ADD COLUMN is_adv INTEGER default 0");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //初始化收音背景程序
        Thread rt= new Thread(new RecordRunnable(this));
        // This thread takes no part in the two-flag handshake, so the move to MainActivity does
        // not wait for it.
        rt.start();

        Log.d("LoadActivity","onCreate");
        // requestWindowFeature has to come before setContentView or Android throws. The window is
        // then made full screen, without a title, with a 32-bit RGBA format.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFormat(PixelFormat.RGBA_8888);

        setContentView(R.layout.load_activity);

        // On an emulator the app shows a message and closes. No database, network or worker setup
        // happens, so the handler never gets a message and MainActivity is never opened.
        if (Util.isEmulator()) {
            CustomToast.makeText(this, R.string.LOCALIZE_MSG_CANNOT_RUNNING_ON_EMULATOR, Toast.LENGTH_LONG).show();
            closeApp();
        }
        else {
            ImageView bg = (ImageView) findViewById(R.id.background);
            bg.setBackgroundResource(R.drawable.background_1080x1920);

            //get navigationBarHeight 和 screenHeight
            (findViewById(R.id.main_liner)).getViewTreeObserver().addOnGlobalLayoutListener(       //RelativeLayout
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {

                            // The listener removes itself on its first call, so the setup below
                            // runs once even though layout passes repeat. Before API 16 the
                            // removal method had a different name.
                            if(Build.VERSION.SDK_INT<16){
                                (findViewById(R.id.main_liner)).getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }else{
                                (findViewById(R.id.main_liner)).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }

                            // The decor view has a navigationBarBackground child only from API 21
                            // and only while a navigation bar is drawn; in every other case the
                            // height is set to 0, which hideUnsupportItem reads as no bar.
                            if (Build.VERSION.SDK_INT >= 21 && getWindow().getDecorView().findViewById(android.R.id.navigationBarBackground) != null) {
                                navigationBarHeight = getWindow().getDecorView().findViewById(android.R.id.navigationBarBackground).getHeight();
                            }
                            else {
                                navigationBarHeight =0;
                            }
                            // The heights are read here rather than in onCreate because views have
                            // no size until the first layout pass.
                            screenHeight = getWindow().getDecorView().getHeight();

                            Bundle extras = getIntent().getExtras();
                            if (extras != null) {
                                // RESTART_REASON only chooses a log line; nothing else branches on
                                // it.
                                int restartReason = extras.getInt("RESTART_REASON",0);

                                switch(restartReason)
                                {
                                    case 1:
                                        Log.d("LoadActivity","Restart: Crash");
                                        break;

                                    case 2:
                                        Log.d("LoadActivity","Restart: IAP");
                                        break;

                                    default:
                                        Log.d("LoadActivity","Restart: Normal");
                                        break;
                                }
                            }

                            // A missing database file marks a new install. The bundled database is
                            // copied first so openDB works on that file, and initAppConf seeds
                            // app_config only in this case. Apart from that the two paths are the
                            // same: the unlock check and the device report when a network is up,
                            // then both worker threads.
                            if (isNewInstall() == true) {
                                createDB();
                                openDB();
                                // When offline the requests are skipped entirely. The workers
                                // still run and fall back to saved or bundled data.
                                if(Util.isConnected(LoadActivity.this)==true) {
                                    // hasTWMUnlocked also creates the IS_TWM_UNLOCKED row with 0
                                    // when it is missing, before the GET_UNLOCK task can reach
                                    // unlockTWM.
                                    if(hasTWMUnlocked()==false) {
                                        new HttpAsyncTask().execute(RESTHelper.serviceUrl("https://api.vendor.example/api/pdp_reg?type=android&ver="+Util.getAppVersion(LoadActivity.this)), "GET_UNLOCK");
                                    }
                                    // The device report is sent on every start with a network,
                                    // whatever IS_UPLOADED already holds.
                                    new HttpAsyncTask().execute(RESTHelper.serviceUrl("https://api.vendor.example/api/pdp_device/update"), "POST");
                                }
                                // initAppConf has to follow openDB because it writes through
                                // friDbHp.
                                initAppConf();
                                // Both threads start only after the heights above are known,
                                // because the capability thread ends in hideUnsupportItem, which
                                // reads them.
                                new Thread(getExamConfigRunnable).start();
                                new Thread(getCapabilityRunnable).start();
                            }
                            else
                            {
                                openDB();

                                if(Util.isConnected(LoadActivity.this)==true) {
                                    if(hasTWMUnlocked()==false) {
                                        new HttpAsyncTask().execute(RESTHelper.serviceUrl("https://api.vendor.example/api/pdp_reg?type=android&ver="+Util.getAppVersion(LoadActivity.this)), "GET_UNLOCK");

                                    }
                                    new HttpAsyncTask().execute(RESTHelper.serviceUrl("https://api.vendor.example/api/pdp_device/update"), "POST");
                                }
                                new Thread(getExamConfigRunnable).start();
                                new Thread(getCapabilityRunnable).start();
                            }

                            Log.d(TAG,"onGlobalLayout: "+Util.isConnected(LoadActivity.this));

                            // Runs on every start, right after the workers are launched and
                            // without waiting for them.
                            AnalyticsApp app = (AnalyticsApp)getApplication();
                            app.startService();

                            //更新Badge
                            Intent notify_badge_intent = new Intent(LoadActivity.this, UpdateNotificationInfoService.class);
                            notify_badge_intent.setAction("ACTION_NOTIFY_UPDATE_DEVICE");
                            startService(notify_badge_intent);
                        }});
        }
    }

    /**
     * Copies one of two notification actions from the launch intent onto infoIntent and logs an
     * AppStart analytics event whose Label is the raw action. Any other action leaves infoIntent
     * unchanged but is still logged. A missing intent or action returns before anything is logged.
     */
    private void clickFromNotification(Intent infoIntent) {
        if(getIntent() == null || getIntent().getAction() == null) {
            return;
        }

        String strAction = getIntent().getAction();
        switch(strAction) {
            case "ACTION_CLEAN_CACHE_CLICK":
                infoIntent.setAction("ACTION_CLEAN_CACHE_CLICK");
                break;

            case "ACTION_KILL_PROCESS_CLICK":
                infoIntent.setAction("ACTION_KILL_PROCESS_CLICK");
                break;
        }

        Bundle bundle = new Bundle();
        bundle.putString("Action", "FromNotification");
        bundle.putString("Label", strAction);
        ((AnalyticsApp)getApplication()).getFirebaseAnalytics().logEvent("AppStart", bundle);
    }

    /**
     * Copies the bundled phonedoctor.db from assets to the databases folder under the app's data
     * directory, creating that folder first. Errors are only logged and setup continues. Both
     * streams are closed in finally whatever happened.
     */
    private void createDB()
    {
        AssetManager assetManager = getAssets();

        PackageManager m = getPackageManager();
        String p = getPackageName();
        String s="";
        InputStream in=null;
        OutputStream out=null;

        try {
            PackageInfo info = m.getPackageInfo(p, 0);
            s = info.applicationInfo.dataDir;

            // Copy the database from assets
            in = assetManager.open("phonedoctor.db");

            new File(s+"/databases/").mkdirs();
            File dbFile = new File(s+"/databases/","phonedoctor.db");
            // Open the empty db as the output stream
            out = new FileOutputStream(dbFile);
            // Transfer bytes from the input file to the output file
            copyFile(in, out);

        } catch (IOException e) {
            Log.e("tag", "Failed to copy asset file: " + "phonedoctor.db", e);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        finally {
            if(in!=null){
                try{
                    in.close();
                }catch(IOException e){
                }
            }
            if(out!=null){
                try{
                    out.close();
                }catch(IOException e){
                }
            }
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. Only the count actually read is written,
     * so a final short chunk of 300 bytes adds exactly 300 bytes.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Compares the VERSION row in app_config with the installed versionName and leaves them equal
     * before returning. With no row it inserts one and returns true. With 1.2 stored and 1.3
     * installed it rewrites the row to 1.3 and returns true. A match returns false, so only the
     * first call after an upgrade sees true.
     */
    private boolean isUpdated()
    {
        Cursor cursor;

        //判斷是否更新
        cursor = friDbHp.rawQuery(this, "phonedoctor.db","SELECT value FROM app_config WHERE key=\"VERSION\"",null);

        if(cursor.getCount()==0) {
            cursor.close();
            //沒有決定版本，所以直接丟入最新版本
            friDbHp.execSQL(this, "phonedoctor.db","INSERT INTO app_config VALUES (NULL, 'VERSION', '" + this.getAppVersion() + "')");
            return true;
        }
        else {
            cursor.moveToFirst();
            String prefv = cursor.getString(0);
            String currv = this.getAppVersion();
            cursor.close();

            if(!currv.equals(prefv)){
                friDbHp.execSQL(this,"phonedoctor.db", "UPDATE app_config SET VALUE='"+this.getAppVersion()+"' WHERE key='VERSION'"); //版號更新
                return true;
            }
            else {
                return false;
            }
        }
    }

    /**
     * Decides by file existence alone: the result is true when databases/phonedoctor.db under the
     * data directory is absent, which is also the case after app data has been cleared.
     */
    private boolean isNewInstall()
    {
        PackageManager m = getPackageManager();
        String s = getPackageName();
        try {
            PackageInfo p = m.getPackageInfo(s, 0);
            s = p.applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("yourtag", "Error Package name not found ", e);
        }

        File databaseFile = new File(s+"/databases/phonedoctor.db");
        if(databaseFile.exists())
        {
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * Seeds a freshly copied database. It stamps both reset dates with the current time, zeroes
     * the four traffic totals, adds the VERSION row and increments APP_STARTUP_TIMES. It runs only
     * on the new-install path, so this class increments that counter nowhere else.
     */
    private void initAppConf()
    {
        friDbHp.execSQL(this,"phonedoctor.db","UPDATE APP_CONFIG SET VALUE=CURRENT_TIMESTAMP WHERE KEY IN ('WIFI_SIZE_RESET_DATE', 'MOBILE_SIZE_RESET_DATE')"); //啟動時間

        friDbHp.execSQL(this,"phonedoctor.db","UPDATE APP_CONFIG SET VALUE=0 WHERE KEY IN ('WIFI_UPLOAD_CUMSIZE', 'WIFI_DOWNLOAD_CUMSIZE', 'MOBILE_UPLOAD_CUMSIZE', 'MOBILE_DOWNLOAD_CUMSIZE')");

        friDbHp.execSQL(this, "phonedoctor.db","INSERT INTO app_config VALUES (NULL, 'VERSION', '" + this.getAppVersion() + "')");

        friDbHp.execSQL(this, "phonedoctor.db","UPDATE APP_CONFIG SET VALUE=VALUE+1 WHERE KEY='APP_STARTUP_TIMES'"); //次數

        // The column is added when missing because updateItemConf later sets is_adv for every
        // item.
        if(isFieldExist("CHECKUP_INFO","is_adv")==false){
            Log.e("debug","isFieldExist");
            friDbHp.execSQL(this,"phonedoctor.db","ALTER TABLE CHECKUP_INFO ADD COLUMN is_adv INTEGER default 0");
        }
    }


    /**
     * True only when the stored IS_TWM_UNLOCKED value reads as the integer 1. A null cursor gives
     * false, and a missing row is created with 0 and also gives false.
     */
    private boolean hasTWMUnlocked(){
        Cursor cursor = friDbHp.rawQuery(this,"phonedoctor.db","SELECT VALUE FROM app_config WHERE key='IS_TWM_UNLOCKED'",null);

        if(cursor==null){
            return false;
        }

        if(cursor.getCount()==0) {
            friDbHp.execSQL(this,"phonedoctor.db","INSERT INTO app_config VALUES (NULL, 'IS_TWM_UNLOCKED', '0')");
            cursor.close();
            return false;
        }
        else {
            cursor.moveToFirst();

            int isUnlocked=cursor.getInt(0);
            cursor.close();

            if(isUnlocked==1) {
                return true;
            }
            else {
                return false;
            }
        }
    }

    /**
     * Called from GET_UNLOCK when the server answers TRUE. It sets the flag to 1 when the row
     * exists and only creates the row with 0 when it does not. hasTWMUnlocked runs before the
     * request and creates the row, so the update branch is the one normally taken.
     */
    private void unlockTWM(){
        Cursor cursor;

        cursor = friDbHp.rawQuery(this,"phonedoctor.db","SELECT VALUE FROM app_config WHERE key='IS_TWM_UNLOCKED'",null);

        if(cursor!=null) {
            if (cursor.getCount() == 0) {
                friDbHp.execSQL(this,"phonedoctor.db", "INSERT INTO app_config VALUES (NULL, 'IS_TWM_UNLOCKED', '0')");
            } else {
                friDbHp.execSQL(this,"phonedoctor.db", "UPDATE app_config SET VALUE='1' WHERE KEY='IS_TWM_UNLOCKED'");
            }
            cursor.close();
        }
    }

    /**
     * True only if an IS_UPLOADED row with value 1 exists. The value is filtered in SQL, so a row
     * holding 0 gives an empty cursor and false.
     */
    private boolean isUploaded(){
        Cursor cursor = friDbHp.rawQuery(this,"phonedoctor.db","SELECT VALUE FROM app_config WHERE key='IS_UPLOADED' AND value=1",null);

        if(cursor==null){
            return false;
        }

        if(cursor.getCount()==0) {
            cursor.close();
            return false;
        }

        cursor.close();
        return true;
    }

    /**
     * Obtains the helper for phonedoctor.db with schema version 1. Every later query in this class
     * goes through friDbHp.
     */
    private void openDB() {
        friDbHp = FriendDbHelper.getInstance(this,"phonedoctor.db",null,1);
        if(friDbHp==null) {
        }
    }

    /**
     * Runs one request off the UI thread. The first argument is the URL and the second picks POST,
     * GET or GET_UNLOCK. Fewer than two arguments, or any other mode, leave the result empty.
     * onPostExecute does nothing, so the only lasting effects are what the request methods and the
     * IS_UPLOADED update write to the database.
     */
    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            String strResult="";

            if(strings!=null && strings.length>=2) {
                if (strings[1].equals("POST")) {
                    strResult = POST(strings[0]);
                } else if (strings[1].equals("GET")) {
                    strResult = GET(strings[0]);
                } else if (strings[1].equals("GET_UNLOCK")) {
                    strResult = GET_UNLOCK(strings[0]);
                }

                // IS_UPLOADED is set to 1, by insert or update, only when the request method
                // returned exactly UPDATE_SUCCESSFULLY. POST returns the reply's STAT_ID field and
                // GET_UNLOCK its RESULT field.
                if(strResult.equals("UPDATE_SUCCESSFULLY")){
                    Log.d("LoadActivity","UPDATE_SUCCESSFULLY");

                    Cursor cursor = friDbHp.rawQuery(getBaseContext(),"phonedoctor.db","SELECT VALUE FROM app_config WHERE key='IS_UPLOADED'",null);

                    if(cursor!=null) {
                        if (cursor.getCount() == 0) {
                            friDbHp.execSQL(getBaseContext(), "phonedoctor.db", "INSERT INTO app_config VALUES (NULL, 'IS_UPLOADED', 1)");
                        } else {
                            friDbHp.execSQL(getBaseContext(), "phonedoctor.db", "UPDATE app_config SET value=1 WHERE key='IS_UPLOADED'");
                        }
                        cursor.close();
                    }
                }
            }

            return strResult;
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    /**
     * Builds a client whose only registered scheme is https on port 8444, with the
     * browser-compatible host check. Connect timeout is 3 s and read timeout is 5 s. It sends the
     * request, and the connection manager is shut down in finally to release its connections.
     */
    public String GET(String url) {
        InputStream inputStream = null;
        ClientConnectionManager manager = null;
        String result = "";
        try {
            X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
            SchemeRegistry registry = new SchemeRegistry();
            SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
            socketFactory.setHostnameVerifier(hostnameVerifier);
            registry.register(new Scheme("https", socketFactory, 8444));

            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 3000);
            HttpConnectionParams.setSoTimeout(params, 5000);

            manager = new ThreadSafeClientConnManager(params, registry);
            HttpClient httpclient = new DefaultHttpClient(manager, params);
            HttpGet get = new HttpGet(url);

            // 4. execute GET request to the given URL
            HttpResponse httpResponse = httpclient.execute(get);

            // 5. receive response as inputStream
            inputStream = httpResponse.getEntity().getContent();
        } catch (Exception e) {
            Log.d("InputStream", e.getLocalizedMessage());
        } finally {
            if (manager != null) {
                manager.shutdown();
            }
        }
        return result;
    }

    /**
     * Uses the same client setup as GET plus a plain http scheme on port 80. The reply is read as
     * JSON and its RESULT string is returned. Exactly TRUE, case sensitive, sets the local unlock
     * flag through unlockTWM. A reply without RESULT, or one that is not valid JSON, throws; the
     * exception is logged and an empty string is returned.
     */
    public String GET_UNLOCK(String url) {
        InputStream inputStream = null;
        String result = "";
        try {
            X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
            SchemeRegistry registry = new SchemeRegistry();
            SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
            socketFactory.setHostnameVerifier(hostnameVerifier);
            registry.register(new Scheme("https", socketFactory, 8444));
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80)); // the stand-in service set by pdp.service

            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 3000);
            HttpConnectionParams.setSoTimeout(params, 5000);

            ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);
            HttpClient httpclient = new DefaultHttpClient(manager, params);
            HttpGet get = new HttpGet(url);

            // 4. execute GET request to the given URL
            HttpResponse httpResponse = httpclient.execute(get);

            // 5. receive response as inputStream
            inputStream = httpResponse.getEntity().getContent();

            if (inputStream != null) {
                String response = Util.convertInputStreamToString(inputStream);
                Log.d("InputStream", "GET_UNLOCK" + response);

                JSONObject jobj = new JSONObject(response);
                result=jobj.getString("RESULT");

                if(result!=null && result.equals("TRUE")){
                    unlockTWM();
                }

                inputStream.close();
            }
        } catch (Exception e) {
            Log.d("InputStream", e.getLocalizedMessage());
        }
        return result;
    }

    public String POST(String urlString) {
        String result = "";
        String imei;
        ClientConnectionManager manager = null;

        try {
            // Falls back to "-" when getDeviceId throws or returns null or empty, so the imei
            // field is never empty.
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            try {
                imei = tm.getDeviceId();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                imei="-";
            }

            if(imei==null || imei.length()==0){
                imei = "-";
            }

            X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
            SchemeRegistry registry = new SchemeRegistry();
            SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
            socketFactory.setHostnameVerifier(hostnameVerifier);
            registry.register(new Scheme("https", socketFactory, 8444));
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80)); // the stand-in service set by pdp.service

            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 3000);
            HttpConnectionParams.setSoTimeout(params, 5000);

            manager = new ThreadSafeClientConnManager(params, registry);
            HttpClient httpclient = new DefaultHttpClient(manager, params);

            // 2. make POST request to the given URL
            HttpPost post = new HttpPost(urlString);
            // 3. build jsonObject
            JSONObject jObj = new JSONObject();
            jObj.accumulate("uuid", UuidHelper.getUniqueId(this));
            jObj.accumulate("imei",imei);
            jObj.accumulate("mach", android.os.Build.DEVICE);
            jObj.accumulate("model", android.os.Build.MODEL);
            jObj.accumulate("os","Android");
            jObj.accumulate("osver", android.os.Build.VERSION.RELEASE);
            // core, carrier and size come from PHONE_INFO rows through getValue; each is an empty
            // string when its row is absent.
            jObj.accumulate("core", getValue("CORE"));
            jObj.accumulate("carrier",getValue("CARRIER"));
            jObj.accumulate("size",getValue("SIZE"));

            // extra packs hardware facts into one pipe-separated list of NAME:value pairs. Several
            // names repeat a value: os.arch appears twice, the core count three times and the
            // first memory figure three times. Fixed names are filled with 0 or "-". FREE_SIZE
            // divides by 1024 twice, so 5368709120 is sent as 5120, and JB is YES or NO from
            // isRooted.
            jObj.accumulate("extra",String.format(
"CPU_TYPE:%s|CPU_SUBTYPE:%s|CPU_TYPE_NAME:%s|CPU_MODEL:%s|PHYSICAL_CPU:%d|LOGICAL_CPU:%d|CPU_FAMILY:0|HW_NCPU:%d|HW_MEMSIZE:%d|HW_PHYSMEM:%d|HW_USERMEM:%d|HW_CACHELINE:0|HW_L1ICACHESIZE:0|HW_L1DCACHESIZE:0|HW_L2CACHESIZE:0|HW_L3CACHESIZE:0|KERN_OSTYPE:Android|KERN_OSRELEASE:-|KERN_OSREV:-|KERN_OSVERSION:-|SCREEN_RESOLUTION:%s|UIDevice:-|FREE_SIZE:%d|JB:%s|APP_VERSION:%s",

                    Util.getCpuBrand(),
                    System.getProperty("os.arch"),
                    System.getProperty("os.arch"),
                    Util.getCpuModel(),
                    Util.getNumCores(),
                    Util.getNumCores(),
                    Util.getNumCores(),
                    Util.getMemInfo()[0],
                    Util.getMemInfo()[0],
                    Util.getMemInfo()[0],
                    Util.getResolution(this),
                    Util.getFreeExtSize()/1024/1024,
                    (Util.isRooted()==true)? "YES" : "NO",
                    Util.getAppVersion(this)

            ));

            String json = jObj.toString();
            Log.d("LoadActivity", "Json :" + json);

            StringEntity se = new StringEntity(json);

            // 6. set httpPost Entity
            post.setEntity(se);

            // 7. Set some headers to inform server about the type of the content
            post.setHeader("Accept", "application/json");
            post.setHeader("Content-type", "application/json");

            // 8. Execute POST request to the given URL
            HttpResponse httpResponse = httpclient.execute(post);

            // 9. receive response as inputStream
            InputStream inputStream = httpResponse.getEntity().getContent();

            // 10. convert inputStream to string
            if (inputStream != null) {
                String response = Util.convertInputStreamToString(inputStream);
                JSONObject jobj = new JSONObject(response);

                // The method returns the reply's STAT_ID. If that field is missing or the body is
                // not JSON, the exception is logged and an empty string is returned.
                result=jobj.getString("STAT_ID");
                inputStream.close();
            }

        } catch (Exception e) {
            Log.d("InputStream", e.getLocalizedMessage());
        } finally {
            // Shutting the manager down in finally closes its connections whether or not the
            // request succeeded.
            if (manager != null) {
                manager.shutdown();
            }
        }

        // 11. return result
        return result;
    }

    /**
     * Maps a short key to one PHONE_INFO row; for example, CORE reads phone_nCPU. An unknown key
     * returns an empty string without touching the database, and a missing row or a NULL value
     * also gives an empty string, so callers never get null.
     */
    private String getValue(String key) {
        String sql="";

        if(key.equals("CPU")) {
            sql = "SELECT VALUE FROM PHONE_INFO WHERE key='phone_cpuScore'";
        }
        else if(key.equals("MEMORY")) {
            sql = "SELECT VALUE FROM PHONE_INFO WHERE key='phone_memSpeed'";
        }
        else if(key.equals("HDD_READ")) {
            sql = "SELECT VALUE FROM PHONE_INFO WHERE key='phone_hddRead'";
        }
        else if(key.equals("HDD_WRITE")) {
            sql = "SELECT VALUE FROM PHONE_INFO WHERE key='phone_hddWrite'";
        }
        else if(key.equals("IMEI")) {
            sql = "SELECT VALUE FROM PHONE_INFO WHERE key='phone_name'";
        }
        else if(key.equals("CORE")) {
            sql = "SELECT VALUE FROM PHONE_INFO WHERE key='phone_nCPU'";
        }
        else if(key.equals("SIZE")) {
            sql = "SELECT VALUE FROM PHONE_INFO WHERE key='phone_diskSize'";
        }
        else if(key.equals("CARRIER")) {
            sql = "SELECT VALUE FROM PHONE_INFO WHERE key='phone_carrierName'";
        }
        else if(key.equals("GPS")) {
            sql = "SELECT VALUE FROM PHONE_INFO WHERE key='phone_GPS'";
        }
        else if(key.equals("ADDRESS")) {
            sql = "SELECT VALUE FROM PHONE_INFO WHERE key='phone_Address'";
        }

        if(sql.equals("")){
            return "";
        }
        else {
            Cursor cursor = friDbHp.rawQuery(this, "phonedoctor.db", sql, null);
            String szValue = "";

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    szValue = cursor.getString(0);
                }
                cursor.close();
            }

            if (szValue == null) {
                return "";
            } else {
                return szValue;
            }
        }

    }

    public boolean isFieldExist(String tablename, String fieldname){
        boolean isExist=false;

        Cursor res = friDbHp.rawQuery(this,"phonedoctor.db","PRAGMA table_info("+tablename+")",null);
        res.moveToFirst();
        do {
            String cfieldname = res.getString(1);
            if (cfieldname.equals(fieldname)) {
                isExist = true;
            }
        }while(res.moveToNext());
        res.close();

        return isExist;
    }

    /**
     * Returns versionName, or an empty string if the package lookup fails. isUpdated and
     * initAppConf store this string as VERSION.
     */
    public String getAppVersion() {
        PackageInfo pInfo=null;
        try {
            pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return (pInfo!=null)?pInfo.versionName:"";
    }

    /**
     * Logs every PHONE_INFO key and value at error level. The loop reads the current row before
     * advancing and stops when moveToNext reports no further row.
     */
    private void showPhoneInfo() {
        Cursor cursor = friDbHp.rawQuery(this,"phonedoctor.db","SELECT KEY,VALUE FROM PHONE_INFO",null);
        if(cursor!=null && cursor.getCount()>0) {

            cursor.moveToFirst();
            while (true) {
                Log.e("LoadAcitvity", "PHONE_INFO:" + cursor.getString(0) + "   " + cursor.getString(1));
                if(cursor.moveToNext()==false) break;
            }
            cursor.close();
        }
    }

    /**
     * On API 16 and later this finishes this activity and every activity below it in the task. On
     * older versions it brings the home screen forward in a new cleared task, then kills the
     * process and exits, so nothing after the call runs.
     */
    private void closeApp() {
        if(Build.VERSION.SDK_INT>=16) {

            finishAffinity();
        } else {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            //桌面啟動動作
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            //桌面在最上層執行，App在後台
            startActivity(startMain);
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    /**
     * Builds an AudioStandard from the nested path mic, then speaker or receiver, then Dual, for
     * both the back and front mics, and replaces Constants.audioStandard with it. The debug logs
     * dereference the back-mic receiver rule, so a missing part makes them throw, and any
     * exception restores the bundled defaults through loadDefaultRule. The raw JSON is saved to
     * preferences only after that step succeeds, and only when it is non-empty.
     */
    private void handleAudioStandard(String audioStandardJson) {
        Gson gson = new Gson();

        try {
            AudioStandard audioStandard = new AudioStandard();

            RecorderRule backMicRule = new RecorderRule();
            String speakerBackMic = jsonHelper.getField(jsonHelper.getField(jsonHelper.getField(audioStandardJson, "backmic"), "speaker"), "Dual");
            String receiverBackMic = jsonHelper.getField(jsonHelper.getField(jsonHelper.getField(audioStandardJson, "backmic"), "receiver"), "Dual");
            PlayerRule speakerBackMicPlayerRule = gson.fromJson(speakerBackMic, PlayerRule.class);
            PlayerRule receiverBackMicPlayerRule = gson.fromJson(receiverBackMic, PlayerRule.class);
            backMicRule.setReceiverRule(receiverBackMicPlayerRule);
            backMicRule.setSpeakerRule(speakerBackMicPlayerRule);

            RecorderRule frontMicRule = new RecorderRule();
            String speakerFrontMic = jsonHelper.getField(jsonHelper.getField(jsonHelper.getField(audioStandardJson, "frontmic"), "speaker"), "Dual");
            String receiverFrontMic = jsonHelper.getField(jsonHelper.getField(jsonHelper.getField(audioStandardJson, "frontmic"), "receiver"), "Dual");
            PlayerRule speakerFrontMicPlayerRule = gson.fromJson(speakerFrontMic, PlayerRule.class);
            PlayerRule receiverFrontMicPlayerRule = gson.fromJson(receiverFrontMic, PlayerRule.class);
            frontMicRule.setReceiverRule(receiverFrontMicPlayerRule);
            frontMicRule.setSpeakerRule(speakerFrontMicPlayerRule);

            audioStandard.setBackMicRule(backMicRule);
            audioStandard.setFrontMicRule(frontMicRule);

            Constants.audioStandard = audioStandard;
            Log.e("debug","Constants.audioStandard.getBackMicRule().getReceiverRule().getHundredPer().getMean():"+Constants.audioStandard.getBackMicRule().getReceiverRule().getHundredPer().getMean());
            Log.e("debug","Constants.audioStandard.getBackMicRule().getReceiverRule().getHundredPer().getSd():"+Constants.audioStandard.getBackMicRule().getReceiverRule().getHundredPer().getSd());

            if (audioStandardJson != null && audioStandardJson.isEmpty() == false) {
                SharedPreferences audioStandardSharedPreferences = getSharedPreferences("SHARED_PREF_NAME_AUDIO_STANDARD", MODE_PRIVATE);
                audioStandardSharedPreferences.edit().putString("KEY_AUDIO_STANDARD", audioStandardJson).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
            loadDefaultRule();
        }
    }

    /**
     * Constants.chargeStandard is replaced before the debug logs run. Gson returns null for a null
     * or empty string, so the first log then throws; the catch skips saving and
     * Constants.chargeStandard stays null. No default is restored here.
     */
    private void handleChargeStandard(String chargeStandardJson) {
        Gson gson = new Gson();

        try {
            ChargeStandard chargeStandard = new ChargeStandard();
            chargeStandard = gson.fromJson(chargeStandardJson, new TypeToken<ChargeStandard>(){}.getType());

            Constants.chargeStandard = chargeStandard;
            Log.e("debug","Constants.chargeStandard.getMaxSecPerLevel():"+Constants.chargeStandard.getMaxSecPerLevel());
            Log.e("debug","Constants.chargeStandard.getStartMinLevel():"+Constants.chargeStandard.getStartMinLevel());
            Log.e("debug","Constants.chargeStandard.getStartMaxLevel():"+Constants.chargeStandard.getStartMaxLevel());
            Log.e("debug","Constants.chargeStandard.getTestLevels():"+Constants.chargeStandard.getTestLevels());

            if (chargeStandardJson != null && chargeStandardJson.isEmpty() == false) {
                SharedPreferences chargeStandardSharedPreferences = getSharedPreferences("SHARED_PREF_NAME_STANDARD", MODE_PRIVATE);
                chargeStandardSharedPreferences.edit().putString("KEY_CHARGE_STANDARD", chargeStandardJson).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A parse failure is caught before the assignment, so Constants.examReportConfig becomes null
     * rather than keeping an earlier value.
     */
    private void handleExamReportConfig(String examReportConfigJson) {
        ExamReportConfig examReportConfig = null;
        Gson gson = new Gson();

        try {
            examReportConfig = gson.fromJson(examReportConfigJson, new TypeToken<ExamReportConfig>(){}.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }

        Constants.examReportConfig = examReportConfig;
    }

    /**
     * Follows the same pattern as handleExamReportConfig: a failure or null input stores null in
     * Constants.validationConfig.
     */
    private void handleValidationConfig(String validationConfigJson) {
        ValidationConfig validationConfig = null;
        Gson gson = new Gson();

        try {
            validationConfig = gson.fromJson(validationConfigJson, new TypeToken<ValidationConfig>(){}.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }

        Constants.validationConfig = validationConfig;
    }

    /**
     * The repair, insurance and activity handlers differ only in which Constants field receives
     * the ExtraConfig.
     */
    private void handleRepairConfig(String repairConfigJson) {
        ExtraConfig repairConfig = handleExtraConfig(repairConfigJson);
        Constants.repairConfig = repairConfig;
    }

    private void handleInsuranceConfig(String insuranceConfigJson) {
        ExtraConfig insuranceConfig = handleExtraConfig(insuranceConfigJson);
        Constants.insuranceConfig = insuranceConfig;
    }

    private void handleActivityConfig(String activityConfigJson) {
        ExtraConfig activityConfig = handleExtraConfig(activityConfigJson);
        Constants.activityConfig = activityConfig;
    }

    /**
     * Starts from a new ExtraConfig, so a Gson exception returns that default. If Gson instead
     * returns null for null or empty input, the debug logs throw after the reassignment and null
     * is returned. The logs also dereference getHtml and getEmailConfig, so a reply missing those
     * is caught here and still returned as parsed.
     */
    private ExtraConfig handleExtraConfig(String extraConfigJson) {
        Gson gson = new Gson();
        ExtraConfig extraConfig = new ExtraConfig();

        try {
            extraConfig = gson.fromJson(extraConfigJson, new TypeToken<ExtraConfig>(){}.getType());

            Log.e("debug","Constants.extraConfig.isEnabled():"+extraConfig.isEnabled());
            Log.e("debug","Constants.extraConfig.getHtml().length():"+extraConfig.getHtml().length());
            Log.e("debug","Constants.extraConfig.getEmailConfig().getMailTo():"+extraConfig.getEmailConfig().getMailTo());
            Log.e("debug","Constants.extraConfig.getEmailConfig().getSubject():"+extraConfig.getEmailConfig().getSubject());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return extraConfig;
    }

    /**
     * Runs on its own thread and posts to the handler once. The flag and the message come after
     * the try, so a failed or slow-but-finished request never keeps the app on the splash screen.
     */
    private Runnable getExamConfigRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                // Using GMT makes the key change at midnight GMT rather than at local midnight, so
                // every device sends the same date at the same moment.
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                String today = sdf.format(cal.getTime());

                AesUtil aesUtil = new AesUtil();
                aesUtil.init();
                // The API key is today's date, in the yyyy-MM-dd form above, encrypted with
                // AesUtil.
                String apiKey = aesUtil.encrypt(today);

                JSONObject sendData = new JSONObject();
                sendData.accumulate("API_KEY",apiKey);
                sendData.accumulate("OS","ANDROID");

                String returnObj = new RESTHelper(LoadActivity.this).examConfig(sendData);

                // Only result code 0 stores EXAM_CONFIG. Any other code, an empty reply or an
                // exception leaves the config as it was, and the test screens use their defaults.
                if (returnObj != null && !returnObj.isEmpty()){
                    int resultCode = jsonHelper.getResultCode(returnObj);

                    if(resultCode == 0) {
                        String examConfig = jsonHelper.getField(returnObj, "EXAM_CONFIG");
                        Constants.examConfig = examConfig;

                    }
                }
            } catch (Exception e) {
            }
            // Set before sending, so the handler sees it when it checks both flags.
            isGetExamConfigOk = true;
            handler.sendEmptyMessage(0);
        }
    };

    /**
     * Loads the device capability from the server, or from the copy saved last time if the request
     * fails, then rebuilds CHECKUP_INFO. Like the exam config thread, it sets its flag on every
     * path.
     */
    private Runnable getCapabilityRunnable = new Runnable() {
        @Override
        public void run() {
            Log.e("debug","getCapabilityRunnable");
            try {
                String returnObj = "";
                // Without device info no request is made and returnObj stays empty, which leads to
                // the saved-capability branch.
                JSONObject deviceInfo = DeviceInfoUtil.getDeviceInfo(LoadActivity.this);
                if(deviceInfo!=null) {
                    returnObj = new RESTHelper(LoadActivity.this).androidInfo(deviceInfo);
                }

                //先載入預設標準
                loadDefaultRule();

                // The bundled audio defaults were loaded just above, so Constants.audioStandard
                // has a value on every path, including offline; a valid AUDIO_STANDARD below
                // replaces it.
                if (returnObj != null && !returnObj.isEmpty()) {
                    String deviceCapabilityJson = jsonHelper.getField(returnObj, "DEVICE_CAPABILITY");
                    DeviceCapability.handleDeviceCapability(deviceCapabilityJson);
                    // The capability JSON is saved only when DeviceCapability accepted it, so a
                    // bad reply never overwrites the last good copy used offline.
                    if(DeviceCapability.isHandleCapability){
                        saveCapability(deviceCapabilityJson);
                    }

                    //警戒值
                    String audioStandardJson = jsonHelper.getField(returnObj, "AUDIO_STANDARD");
                    handleAudioStandard(audioStandardJson);

                    //充電標準
                    String chargeStandardJson = jsonHelper.getField(returnObj, "CHARGE_STANDARD");
                    handleChargeStandard(chargeStandardJson);

                    //修理
                    String repairConfigJson = jsonHelper.getField(returnObj, "REPAIR_CONFIG");
                    handleRepairConfig(repairConfigJson);

                    //保險
                    String insuranceConfigJson = jsonHelper.getField(returnObj, "INSURANCE_CONFIG");
                    handleInsuranceConfig(insuranceConfigJson);

                    //活動
                    String activityConfigJson = jsonHelper.getField(returnObj, "ACTIVITY_CONFIG");
                    handleActivityConfig(activityConfigJson);

                    //EXAM_REPORT_CONFIG
                    String examReportConfigJson = jsonHelper.getField(returnObj, "EXAM_REPORT_CONFIG");
                    handleExamReportConfig(examReportConfigJson);

                    //VALIDATION_CONFIG
                    String validationConfigJson = jsonHelper.getField(returnObj, "VALIDATION_CONFIG");
                    handleValidationConfig(validationConfigJson);
                }
                else{

                    //使用舊規格
                    String deviceCapabilityJson = getCapability();
                    // Offline, or with an empty reply, the last saved capability is used; on a
                    // first run with nothing saved this is an empty string.
                    DeviceCapability.handleDeviceCapability(deviceCapabilityJson);
                }
            } catch (Exception e) {
                e.printStackTrace();

                //使用舊規格
                String deviceCapabilityJson = getCapability();
                // An exception anywhere above, including inside the handlers, also falls back to
                // the saved copy. Anything already assigned to Constants stays as it is.
                DeviceCapability.handleDeviceCapability(deviceCapabilityJson);
            }

            // loadItemConf must come first. checkVersion may empty CHECKUP_INFO and the rows are
            // written again before hideUnsupportItem resets and then clears item_support.
            loadItemConf();
            hideUnsupportItem();

            isGetCapabilityOk = true;
            handler.sendEmptyMessage(0);
        }
    };

    /**
     * Reads the default_audio_standard raw resource as UTF-8 text in 1024-character chunks. It
     * then parses it along the same backmic/frontmic, speaker/receiver, Dual path as
     * handleAudioStandard, but does not save it. The parsing is outside the try, so a malformed
     * resource throws to the caller.
     */
    private void loadDefaultRule(){
        InputStream inputStream = this.getResources().openRawResource(R.raw.default_audio_standard);
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        Gson gson = new Gson();
        String audioStandardJson = writer.toString();

        AudioStandard audioStandard = new AudioStandard();

        RecorderRule backMicRule = new RecorderRule();
        String speakerBackMic = jsonHelper.getField(jsonHelper.getField(jsonHelper.getField(audioStandardJson, "backmic"), "speaker"), "Dual");
        String receiverBackMic = jsonHelper.getField(jsonHelper.getField(jsonHelper.getField(audioStandardJson, "backmic"), "receiver"), "Dual");
        PlayerRule speakerBackMicPlayerRule = gson.fromJson(speakerBackMic, PlayerRule.class);
        PlayerRule receiverBackMicPlayerRule = gson.fromJson(receiverBackMic, PlayerRule.class);
        backMicRule.setReceiverRule(receiverBackMicPlayerRule);
        backMicRule.setSpeakerRule(speakerBackMicPlayerRule);

        RecorderRule frontMicRule = new RecorderRule();
        String speakerFrontMic = jsonHelper.getField(jsonHelper.getField(jsonHelper.getField(audioStandardJson, "frontmic"), "speaker"), "Dual");
        String receiverFrontMic = jsonHelper.getField(jsonHelper.getField(jsonHelper.getField(audioStandardJson, "frontmic"), "receiver"), "Dual");
        PlayerRule speakerFrontMicPlayerRule = gson.fromJson(speakerFrontMic, PlayerRule.class);
        PlayerRule receiverFrontMicPlayerRule = gson.fromJson(receiverFrontMic, PlayerRule.class);
        frontMicRule.setReceiverRule(receiverFrontMicPlayerRule);
        frontMicRule.setSpeakerRule(speakerFrontMicPlayerRule);

        audioStandard.setBackMicRule(backMicRule);
        audioStandard.setFrontMicRule(frontMicRule);

        Constants.audioStandard = audioStandard;
    }

    /**
     * Runs checkVersion first, so a version change clears CHECKUP_INFO, then writes every item
     * line of the checkup.conf asset through updateItemConf. Each item line needs at least five
     * comma-separated fields, with the first, second and fifth numeric.
     */
    private void loadItemConf(){
        checkVersion();

        AssetManager mgr = this.getAssets();
        InputStream is = null;

        try {
            is = mgr.open("checkup.conf");
        } catch (IOException e) {
            e.printStackTrace();
        }

        BufferedReader reader = new BufferedReader(
                new InputStreamReader(is));

        String line = "";
        try {
            while((line=reader.readLine()) != null) {
                if(line.startsWith("##")!=true && line.length()!=0) { //非註解或空行
                    // fields: item_id, item_group, item_name, item_pic, is_adv; a leading '#' disables the item
                    if(line.startsWith("#")) {
                        String[] idx = line.trim().substring(1).split(",");
                        updateItemConf(Integer.valueOf(idx[0]),Integer.valueOf(idx[1]),idx[2],idx[3],false, Integer.valueOf(idx[4])>=1?true:false);
                    }
                    else {
                        String[] idx = line.trim().split(",");
                        updateItemConf(Integer.valueOf(idx[0]),Integer.valueOf(idx[1]),idx[2],idx[3],true, Integer.valueOf(idx[4])>=1?true:false);
                    }
                }
            }

            reader.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts the item when its id is new, otherwise updates its group, name and picture. Two more
     * statements then set item_enabled and is_adv from the flags. The later item_enabled write
     * decides the final value, so the item_enabled=1 in the update statement is overridden for
     * disabled items. Name and picture go inside single quotes as given, so they must not contain
     * a quote.
     */
    private void updateItemConf(int item_id,int item_group,String item_name,String item_pic,boolean item_enabled,boolean is_adv){
        Cursor cursor = friDbHp.rawQuery(this,"phonedoctor.db","SELECT item_id FROM checkup_info WHERE item_id="+Integer.toString(item_id),null);
        String SQL = null;

        if(cursor.getCount()==0) { //沒有舊資料 (新增,忽略衝突)
            // VALUES lists eleven values by position, so this statement depends on the column
            // order of CHECKUP_INFO.
            SQL = String.format(Locale.US,"INSERT or IGNORE INTO CHECKUP_INFO VALUES (%d, '%s', %d, '%s', -1, 0, datetime(CURRENT_TIMESTAMP,'localtime'), 0, 1, 1, 1)",
                    item_id,
                    item_name,
                    item_group,
                    item_pic);
        }
        else { //有舊資料(更新,忽略衝突)
            SQL = String.format(Locale.US,"UPDATE or IGNORE CHECKUP_INFO SET item_group=%d, item_name='%s', item_pic='%s', item_enabled=1 WHERE item_id=%d",
                    item_group,
                    item_name,
                    item_pic,
                    item_id);
        }

        cursor.close();

        friDbHp.execSQL(this,"phonedoctor.db",SQL );

        if(item_enabled==true) {
            SQL=String.format(Locale.US,"UPDATE CHECKUP_INFO SET item_enabled=1 WHERE item_id=%d",item_id);
            friDbHp.execSQL(this,"phonedoctor.db",SQL );
        }
        else {
            SQL=String.format(Locale.US,"UPDATE CHECKUP_INFO SET item_enabled=0 WHERE item_id=%d",item_id);
            friDbHp.execSQL(this,"phonedoctor.db",SQL );
        }

        if(is_adv==true) {
            SQL=String.format(Locale.US,"UPDATE CHECKUP_INFO SET is_adv=1 WHERE item_id=%d",item_id);
            friDbHp.execSQL(this,"phonedoctor.db",SQL );
        }
        else {
            SQL=String.format(Locale.US,"UPDATE CHECKUP_INFO SET is_adv=0 WHERE item_id=%d",item_id);
            friDbHp.execSQL(this,"phonedoctor.db",SQL );
        }
    }

    /**
     * Marks every item supported, then clears item_support for items the device cannot run. The
     * sensor list is scanned once into eight flags. Without an accepted server capability only the
     * local sensors decide. With one, most items are cleared only when both the local check and
     * the matching DeviceCapability flag are false, so the server can keep an item the scan
     * missed. Gravity and compass use only the local sensors in both branches.
     */
    private void hideUnsupportItem() {

        boolean hasGravity=false,hasGyroscope=false,hasMagneticField=false,hasProximity=false,
                hasRelativeHumidity=false,hasAmbientTemperature=false,hasPressure=false,hasLight=false;

        SensorManager hSensor= (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensorList = hSensor.getSensorList(Sensor.TYPE_ALL);

        for(int idx = 0; idx < sensorList.size(); idx++) {
            int sensorType= sensorList.get(idx).getType();
            switch(sensorType) {
                case Sensor.TYPE_GRAVITY:
                    hasGravity=true;
                    break;
                case Sensor.TYPE_GYROSCOPE:
                    hasGyroscope=true;
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    hasMagneticField=true;
                    break;
                case Sensor.TYPE_PROXIMITY:
                    hasProximity=true;
                    break;
                case Sensor.TYPE_RELATIVE_HUMIDITY:
                    hasRelativeHumidity=true;
                    break;
                case Sensor.TYPE_AMBIENT_TEMPERATURE:
                    hasAmbientTemperature=true;
                    break;
                case Sensor.TYPE_PRESSURE:
                    hasPressure=true;
                    break;
                case Sensor.TYPE_LIGHT:
                    hasLight=true;
                    break;
                default : break;
            }
        }

        // The reset to 1 runs first because every check below only ever clears support.
        friDbHp.execSQL(this,"phonedoctor.db",String.format("UPDATE CHECKUP_INFO SET item_support=1"));
        if(DeviceCapability.isHandleCapability==false) {
            if(hasGyroscope==false) {
                friDbHp.execSQL(this,"phonedoctor.db",String.format("UPDATE CHECKUP_INFO SET item_support=0 WHERE item_id=8")); //Gyroscope
                friDbHp.execSQL(this,"phonedoctor.db",String.format("UPDATE CHECKUP_INFO SET item_support=0 WHERE item_id=508")); //Gyroscope
            }

            if(hasGravity==false) {
                friDbHp.execSQL(this, "phonedoctor.db", String.format("UPDATE CHECKUP_INFO SET item_support=0 WHERE item_id=7")); //Gravity
                friDbHp.execSQL(this, "phonedoctor.db", String.format("UPDATE CHECKUP_INFO SET item_support=0 WHERE item_id=507")); //Gravity(廣告)
            }

            if(hasMagneticField==false) {
                friDbHp.execSQL(this, "phonedoctor.db", String.format("UPDATE CHECKUP_INFO SET item_support=0 WHERE item_id=10")); //Compass
                friDbHp.execSQL(this, "phonedoctor.db", String.format("UPDATE CHECKUP_INFO SET item_support=0 WHERE item_id=510")); //Compass(廣告)
            }

            if(hasProximity==false) {
                friDbHp.execSQL(this,"phonedoctor.db",String.format("UPDATE CHECKUP_INFO SET item_support=0 WHERE item_id=9")); //Proximity
            }

            if(hasRelativeHumidity==false){
                friDbHp.execSQL(this,"phonedoctor.db",String.format("UPDATE CHECKUP_INFO SET item_support=0 WHERE item_id=33")); //HUM
            }

            if(hasAmbientTemperature==false){
                friDbHp.execSQL(this,"phonedoctor.db",String.format("UPDATE CHECKUP_INFO SET item_support=0 WHERE item_id=32")); //TEMP
            }

            if(hasPressure==false){
                friDbHp.execSQL(this,"phonedoctor.db",String.format("UPDATE CHECKUP_INFO SET item_support=0 WHERE item_id=34")); //BARO
            }

            if(hasLight==false){
                friDbHp.execSQL(this,"phonedoctor.db",String.format("UPDATE CHECKUP_INFO SET item_support=0 WHERE item_id=45")); //Light
            }

            // Item 35 is cleared in both branches regardless of any flag.
            friDbHp.execSQL(this,"phonedoctor.db",String.format("UPDATE CHECKUP_INFO SET item_support=0 WHERE item_id=35")); //WP
        }
        else {
            if(hasGyroscope==false && DeviceCapability.hasGyro==false) {
                friDbHp.execSQL(this,"phonedoctor.db",String.format("UPDATE CHECKUP_INFO SET item_support=0 WHERE item_id=8")); //Gyroscope
                friDbHp.execSQL(this,"phonedoctor.db",String.format("UPDATE CHECKUP_INFO SET item_support=0 WHERE item_id=508")); //Gyroscope
            }

            if(hasGravity==false) {
                friDbHp.execSQL(this, "phonedoctor.db", String.format("UPDATE CHECKUP_INFO SET item_support=0 WHERE item_id=7")); //Gravity
                friDbHp.execSQL(this, "phonedoctor.db", String.format("UPDATE CHECKUP_INFO SET item_support=0 WHERE item_id=507")); //Gravity(廣告)
            }

            if(hasMagneticField==false) {
                friDbHp.execSQL(this, "phonedoctor.db", String.format("UPDATE CHECKUP_INFO SET item_support=0 WHERE item_id=10")); //Compass
                friDbHp.execSQL(this, "phonedoctor.db", String.format("UPDATE CHECKUP_INFO SET item_support=0 WHERE item_id=510")); //Compass(廣告)
            }

            if(hasProximity==false && DeviceCapability.hasProximity==false) {
                friDbHp.execSQL(this,"phonedoctor.db",String.format("UPDATE CHECKUP_INFO SET item_support=0 WHERE item_id=9")); //Proximity
            }

            if(hasRelativeHumidity==false && DeviceCapability.hasHumidity==false){
                friDbHp.execSQL(this,"phonedoctor.db",String.format("UPDATE CHECKUP_INFO SET item_support=0 WHERE item_id=33")); //HUM
            }

            if(hasAmbientTemperature==false && DeviceCapability.hasTemperature==false){
                friDbHp.execSQL(this,"phonedoctor.db",String.format("UPDATE CHECKUP_INFO SET item_support=0 WHERE item_id=32")); //TEMP
            }

            if(hasPressure==false && DeviceCapability.hasBarometer==false){
                friDbHp.execSQL(this,"phonedoctor.db",String.format("UPDATE CHECKUP_INFO SET item_support=0 WHERE item_id=34")); //BARO
            }

            if(hasLight==false && DeviceCapability.hasLight==false){
                friDbHp.execSQL(this,"phonedoctor.db",String.format("UPDATE CHECKUP_INFO SET item_support=0 WHERE item_id=45")); //Light
            }

            friDbHp.execSQL(this,"phonedoctor.db",String.format("UPDATE CHECKUP_INFO SET item_support=0 WHERE item_id=35")); //WP

            // The earjack rule exists only in this branch, so without server data items 3 and 6
            // stay supported here; the microphone check below can still clear item 3.
            if(DeviceCapability.hasEarjack==false) {
                friDbHp.execSQL(this, "phonedoctor.db", String.format("UPDATE CHECKUP_INFO SET item_support=0 WHERE item_id=3")); //TMIC
                friDbHp.execSQL(this, "phonedoctor.db", String.format("UPDATE CHECKUP_INFO SET item_support=0 WHERE item_id=6")); //REC
            }
        }

        //remove unsupported device
        if(Util.hasFeature(this, PackageManager.FEATURE_BLUETOOTH)==false && DeviceCapability.hasBluetooth==false){
            friDbHp.execSQL(this,"phonedoctor.db",String.format("UPDATE CHECKUP_INFO SET item_support=0 WHERE item_id=24")); //藍牙
        }

        // These feature checks run whichever branch was taken above. Where a DeviceCapability flag
        // is paired, both must be false to clear the item; the telephony, multitouch, microphone,
        // Wi-Fi, pen and manufacturer checks rely on the device alone.
        if(Util.hasFeature(this, PackageManager.FEATURE_TELEPHONY)==false){
            friDbHp.execSQL(this,"phonedoctor.db",String.format("UPDATE CHECKUP_INFO SET item_support=0 WHERE item_id=5")); //SIM卡
            friDbHp.execSQL(this,"phonedoctor.db",String.format("UPDATE CHECKUP_INFO SET item_support=0 WHERE item_id=20")); //行動網路(insert)
            friDbHp.execSQL(this,"phonedoctor.db",String.format("UPDATE CHECKUP_INFO SET item_support=0 WHERE item_id=520")); //SIM卡(broken)
        }

        if(Util.hasFeature(this, PackageManager.FEATURE_SENSOR_COMPASS) == false && DeviceCapability.hasCompass==false){
            friDbHp.execSQL(this,"phonedoctor.db",String.format("UPDATE CHECKUP_INFO SET item_support=0 WHERE item_id=10")); //磁場
            friDbHp.execSQL(this,"phonedoctor.db",String.format("UPDATE CHECKUP_INFO SET item_support=0 WHERE item_id=510")); //安全警衛
        }

        if(Util.hasFeature(this, PackageManager.FEATURE_CAMERA_FLASH)==false && DeviceCapability.hasFlash==false){
            friDbHp.execSQL(this,"phonedoctor.db",String.format("UPDATE CHECKUP_INFO SET item_support=0 WHERE item_id=18")); //閃光燈
        }

        if(Util.hasFeature(this, PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)==false){
            friDbHp.execSQL(this,"phonedoctor.db",String.format("UPDATE CHECKUP_INFO SET item_support=0 WHERE item_id=0")); //螢幕觸控
        }

        if(Util.hasFeature(this, PackageManager.FEATURE_MICROPHONE)==false){
            friDbHp.execSQL(this,"phonedoctor.db",String.format("UPDATE CHECKUP_INFO SET item_support=0 WHERE item_id IN (3,4,31)")); //3.5mm耳麥/手機音效
        }

        if(Util.hasFeature(this, PackageManager.FEATURE_WIFI)==false){
            friDbHp.execSQL(this,"phonedoctor.db",String.format("UPDATE CHECKUP_INFO SET item_support=0 WHERE item_id=22")); //Wi-Fi (廣告)
        }

        boolean flagFingerPrint = false;
        // Below Android M there is no FingerprintManager, so item 52 is always unsupported there.
        // From M on, either detected hardware or the declared feature keeps it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
            if(fingerprintManager!=null && (fingerprintManager.isHardwareDetected()==true || Util.hasFeature(this, PackageManager.FEATURE_FINGERPRINT)==true)) {
                flagFingerPrint = true;
            }
        }

        if(flagFingerPrint==false) {
            friDbHp.execSQL(this, "phonedoctor.db", String.format("UPDATE CHECKUP_INFO SET item_support=0 WHERE item_id=52")); //指紋(廣告)
        }

        if(Util.hasSpenFeature(this)==false) {
            friDbHp.execSQL(this, "phonedoctor.db", String.format("UPDATE CHECKUP_INFO SET item_support=0 WHERE item_id=71")); //Pen
        }

        if(Util.hasFeature(this,"android.hardware.nfc")==false && DeviceCapability.hasNFC==false) {
            friDbHp.execSQL(this, "phonedoctor.db", String.format("UPDATE CHECKUP_INFO SET item_support=0 WHERE item_id=49")); //NFC
            friDbHp.execSQL(this, "phonedoctor.db", String.format("UPDATE CHECKUP_INFO SET item_support=0 WHERE item_id=549")); //設備NFC搜尋(廣告)
        }

        //判斷是否為三星手機(Touch Wiz)
        if(!Build.MANUFACTURER.equalsIgnoreCase("samsung")){
            friDbHp.execSQL(this,"phonedoctor.db",String.format("UPDATE CHECKUP_INFO SET item_support=0 WHERE item_id=72")); //TouchWiz
        }

        // deviceHasKey reports whether any attached input device has that hardware key.
        boolean hasBack = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK); //按鍵用
        boolean hasRecentApp = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_APP_SWITCH); //按鍵用
        boolean hasHome = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME); //按鍵用

        // no navigation bar: hide the virtual keys item unless all hardware keys exist
        if(navigationBarHeight==0 && screenHeight!=0) {
            if(hasBack==false || hasRecentApp==false || hasHome==false) {
                friDbHp.execSQL(this,"phonedoctor.db",String.format("UPDATE CHECKUP_INFO SET item_support=0 WHERE item_id=27"));  //虛擬角鍵
            }
        }
        else {
            // A very thin bar counts as none. For example, 42 px over 1920 gives 2.1875, which
            // truncates to 2, so item 27 is cleared; 144 over 1920 gives 7 and the item stays.
            // With screenHeight 0 the layout was never measured and neither branch clears it.
            if(navigationBarHeight!=0 && screenHeight!=0 && (int)((float)navigationBarHeight/screenHeight*100.0f) <= 2) {
                friDbHp.execSQL(this,"phonedoctor.db",String.format("UPDATE CHECKUP_INFO SET item_support=0 WHERE item_id=27"));  //虚擬角鍵
            }
        }
    }

    /**
     * Stores the raw capability JSON through apply, which writes in the background. A null value
     * is ignored, so the previous copy survives.
     */
    private void saveCapability(String json){
        if(json!=null){
            SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
            sharedPreferences.edit().putString(KEY_CAPABILITY,json).apply();
        }
    }

    /**
     * Returns the last saved capability JSON, or an empty string when none has been saved.
     */
    private String getCapability(){
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        String capability = sharedPreferences.getString(KEY_CAPABILITY,"");

        return capability;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
