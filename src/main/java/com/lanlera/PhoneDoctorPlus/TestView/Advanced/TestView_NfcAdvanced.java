/*
 * Runs a timed NFC check and returns ITEM_ID and SCORE to its caller. Each resume checks NFC
 * support and state, enables foreground dispatch so scanned tags arrive through onNewIntent, and
 * starts one background thread that posts a tick to the handler every second. The ticks count down
 * a timer image and, once it runs out, advance step so that nextStep finishes. A scanned tag goes
 * to resolveIntent, which builds a result panel with the tag id, techs, card type, NDEF text or
 * URI, and for IsoDep cards an EMV card number read through Provider. The fields step, isPaused,
 * stepRemainTime and isPass are shared by the timer, the buttons and the tag handler.
 */
package com.lanlera.PhoneDoctorPlus.TestView.Advanced;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.base.view.CustomToast;
import com.base.view.Layer;
import com.github.devnied.emvnfccard.exception.CommunicationException;
import com.github.devnied.emvnfccard.model.EmvCard;
import com.github.devnied.emvnfccard.parser.EmvTemplate;
import com.github.devnied.emvnfccard.parser.IProvider;
import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class TestView_NfcAdvanced extends Activity {

    /**
     * Set in initNfcAdapter; it is null on a device with no adapter, and checkNfcFeature then
     * shows the unsupported dialog.
     */
    private NfcAdapter nfcAdapter;
    /**
     * Relaunches this activity on top of itself; foreground dispatch fires it to hand scanned tags
     * to onNewIntent.
     */
    private PendingIntent pendingIntent;

    /**
     * Rebuilt for each scanned tag and added over the whole layout, so an earlier panel stays
     * underneath a newer one.
     */
    private Layer resultLayer;

    /**
     * Set only when the scanned tag lists Ndef among its techs; testNdefTag connects through it.
     */
    private Ndef ndefTag;
    private Tag nfcTag;
    /**
     * Set to true when a scan yields a non-empty tag id, NDEF content or EMV card number, and
     * never reset. It decides the 100 or 0 score sent by the finish button, the fail button and
     * the timer.
     */
    private boolean isPass = false;

    private String nfcId = "";
    /**
     * EMV card number from the last IsoDep read; it is cleared at the start of each scan.
     */
    private String cardNumber = "";

    /**
     * Starting value of the countdown, in ticks of one second each.
     */
    private final static int __STEP_TIME = 10;

    private TextView directionsTestView;
    private RelativeLayout totalLayout;
    private ImageView phoneImg;
    private int screenWidth, screenHeight;
    private ImageView backgroundImage;
    private ImageButton backBtn, failBtn, timeBtn, helpBtn;
    /**
     * Sent back as ITEM_ID with every result this activity sets.
     */
    private final static int __ITEM_ID = 549;
    /**
     * Step count: nextStep finishes when step equals this, and the timer thread runs only while
     * step is below it.
     */
    private final static int __ITEM_NUM = 1;
    private int step = 0;
    private DisplayMetrics metrics = new DisplayMetrics();

    /**
     * Must run after setContentView, because getResolution and the listener setup in onCreate read
     * these views.
     */
    private void findView() {
        totalLayout = (RelativeLayout) findViewById(R.id.totalLayout);
        backgroundImage = (ImageView) findViewById(R.id.background);
        backBtn = (ImageButton) findViewById(R.id.backBtn);
        failBtn = (ImageButton) findViewById(R.id.failBtn);
        helpBtn = (ImageButton) findViewById(R.id.helpBtn);
        timeBtn = (ImageButton) findViewById(R.id.timeBtn);
    }

    private boolean isPaused = false;
    /**
     * Seconds left; the handler shows the matching countdown image while this is 0 or more.
     */
    private int stepRemainTime = __STEP_TIME;
    /**
     * Created in checkNfcFeature only when NFC is usable; the null check there keeps later resumes
     * from starting a second thread.
     */
    private Thread timerThread = null;

    /**
     * Runs on the main thread for each tick from myRunnable, and ignores the tick while isPaused,
     * so the countdown freezes. Starting from 10, the ticks show images 9 down to 0. The eleventh
     * tick makes stepRemainTime -1, so step goes from 0 to 1 and nextStep finishes with the isPass
     * score.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!isPaused) {
                stepRemainTime--;
                if (stepRemainTime >= 0) {
                    // The drawable is looked up by name from the seconds left; for example, 7
                    // selects checkup_countdown_7 in the named package.
                    int resourceId = getResources().getIdentifier(
                            "com.lanlera.PhoneDoctorPlus2:drawable/checkup_countdown_"
                                    + Integer.toString(stepRemainTime), null, null);
                    timeBtn.setImageResource(resourceId);
                } else {
                    step++;
                    nextStep();
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Posts one tick per second until step reaches __ITEM_NUM. An interrupt only cuts the sleep
     * short; the loop ends because every caller raises step before interrupting.
     */
    private Runnable myRunnable = new Runnable() { // 創建一個Runnable子類
        public void run() {
            while (step < __ITEM_NUM) {
                handler.sendEmptyMessage(0);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private OnClickListener backPressed = new OnClickListener() {

        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Ends the test at once through nextStep. The score still follows isPass, so if a tag was
     * already read this reports 100.
     */
    private OnClickListener failPressed = new OnClickListener() {

        @Override
        public void onClick(View v) {
            step = __ITEM_NUM;
            nextStep();
            if(timerThread !=null){
                timerThread.interrupt();
            }
        }
    };

    /**
     * Toggles the pause. When unpausing, the countdown image is refreshed by the next tick, not
     * here.
     */
    private OnClickListener timePressed = new OnClickListener() {

        @Override
        public void onClick(View v) {
            isPaused = !isPaused;
            if (isPaused) timeBtn.setImageResource(R.drawable.checkup_countdown_pause);
        }
    };

    /**
     * Starts with the display size, then replaces it with totalLayout's measured size once the
     * first layout pass ends. Only then does it draw the views, because drawPhone, drawDirections
     * and the Layer objects take their size from these values.
     */
    private void getResolution() {
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        totalLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        // Removed first so that later layout passes don't add a second set of
                        // views.
                        totalLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        screenWidth = totalLayout.getMeasuredWidth();
                        screenHeight = totalLayout.getMeasuredHeight();

                        drawPhone();
                        drawDirections();

                        layoutBack();
                        layoutLogo();
                    }
                });
    }

    private void layoutLogo () {
        ImageView imt_logo = new ImageView(TestView_NfcAdvanced.this);
        imt_logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imt_logo.setImageBitmap(Util.readBitMap(TestView_NfcAdvanced.this, R.drawable.test_imt_logo));
        imt_logo.setAlpha(0.4f);
        Layer imtLayer = new Layer(TestView_NfcAdvanced.this, screenWidth, screenHeight);
        LayoutParams imt_imgParam = imtLayer.generateNewLayout(930, 50, 100, 100, true);
        totalLayout.addView(imt_logo, imt_imgParam);
    }

    private void layoutBack(){

        // The layout's own back button is hidden; the arrow and text added below replace it and
        // share backPressed.
        if (backBtn != null) backBtn.setVisibility(View.GONE);

        Layer backLayer = new Layer(TestView_NfcAdvanced.this, screenWidth, screenHeight);
        ImageView back_img = new ImageView(TestView_NfcAdvanced.this);
        back_img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        back_img.setImageBitmap(Util.readBitMap(TestView_NfcAdvanced.this, R.drawable.arrow));

        TextView back_text = new TextView(TestView_NfcAdvanced.this);
        back_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        back_text.setGravity(Gravity.CENTER_VERTICAL);
        back_text.setText(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BACK);

        back_text.setOnClickListener(backPressed);
        back_img.setOnClickListener(backPressed);

        LayoutParams iconParam = backLayer.generateNewLayout(50, 50, 50, 45, true);
        totalLayout.addView(back_img, iconParam);

        LayoutParams textParam = backLayer.generateNewLayout(100, 40, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        totalLayout.addView(back_text, textParam);

    }

    /**
     * Centers the tap image at three quarters of the width and half the height, e.g. 750 x 900 on
     * a 1000 x 1800 layout. resolveIntent hides this view later, so this must have run before a
     * tag is handled.
     */
    private void drawPhone(){
        int height = screenHeight / 2;
        int width = screenWidth * 3 / 4;

        phoneImg = new ImageView(this);
        Bitmap resultBMP = Util.readBitMap(this, R.drawable.nfc_tap);
        phoneImg.setImageBitmap(resultBMP);
        phoneImg.setScaleType(ImageView.ScaleType.FIT_CENTER);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        totalLayout.addView(phoneImg, params);
    }

    private void drawDirections() {
        directionsTestView = new TextView(this);
        directionsTestView.setPadding(40, 0, 40, 0);
        directionsTestView.setText(getString(R.string.LOCALIZE_NFC_HINT));
        directionsTestView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        directionsTestView.setBackgroundColor(Color.TRANSPARENT);
        directionsTestView.setTextColor(Color.BLACK);
        directionsTestView.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams directionsLayout = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The division happens first: a height of 1000 gives 1000 / 12 = 83, so the margin is 830
        // rather than 833.
        directionsLayout.topMargin = screenHeight / 12 * 10;
        totalLayout.addView(directionsTestView, directionsLayout);
    }

    /**
     * Called from each onResume. A device without the NFC feature or without an adapter gets the
     * unsupported dialog, and a disabled adapter gets the settings prompt. Only a usable adapter
     * enables dispatch and starts the timer, so the countdown does not run while NFC is off.
     */
    private void checkNfcFeature() {
        if (Util.hasFeature(this, PackageManager.FEATURE_NFC)) {

            if (nfcAdapter == null) {
                showNotSupportDialog();
            } else if (!nfcAdapter.isEnabled()) {
                showEnableNfcDialog();
            } else {// NFC is supported and enabled, do NFC function
                // Foreground dispatch needs a resumed activity, hence the call from onResume. With
                // null filters and tech lists, every discovered tag is sent here as
                // ACTION_TAG_DISCOVERED.
                nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
                if (timerThread == null) {
                    timerThread = new Thread(myRunnable);
                    timerThread.start();
                }
            }
        } else {
            showNotSupportDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, so the window is set up first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.testview_action);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // findView runs before getResolution, which registers its listener on totalLayout.
        // initNfcAdapter runs before the first onResume, which reads nfcAdapter and pendingIntent.
        findView();
        getResolution();

        backBtn.setOnClickListener(backPressed);
        failBtn.setOnClickListener(failPressed);
        timeBtn.setOnClickListener(timePressed);

        initNfcAdapter();
    }

    private void initNfcAdapter() {
        Log.e("debug", "initNfcAdapter");
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // SINGLE_TOP makes a tag that is delivered while this activity is on top reach onNewIntent
        // instead of starting a new instance. The mutable flag lets the system add the tag extras
        // when it fires the intent.
        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_MUTABLE : 0);
        Log.e("debug", "(nfcAdapter == null):" + (nfcAdapter == null));
        Log.e("debug", "(pendingIntent == null):" + (pendingIntent == null));
    }

    /**
     * Each scanned tag arrives here while dispatch is enabled.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        Log.e("debug", "onNewIntent");
        resolveIntent(intent);
    }

    /**
     * Builds the result panel for one tag: first the fixed pieces, then rows for serial, techs,
     * type, content and card number, in that order, inside the scrolling list. It hides phoneImg
     * and directionsTestView, which exist only after the first layout pass. It also pauses the
     * timer so the panel stays up until the finish button is pressed.
     */
    private void resolveIntent(Intent intent)
    {
        cardNumber = "";
        resultLayer = new Layer(this, screenWidth, screenHeight);

        ImageView nfcImg = new ImageView(this);
        nfcImg.setImageBitmap(Util.readBitMap(this, R.drawable.nfc_tap));
        resultLayer.addLayer(nfcImg, 150, 200, 780, 900);

        View lineView = new View(this);
        lineView.setBackgroundColor(Color.LTGRAY);
        resultLayer.addLayer(lineView, 50, 1150, 980, 2);

        ScrollView infoScrollView =new ScrollView(this);

        LinearLayout infoLayout = new LinearLayout(this);
        infoLayout.setOrientation(LinearLayout.VERTICAL);
        infoScrollView.addView(infoLayout);

        resultLayer.addLayer(infoScrollView, 50, 1200, 980, 250);

        lineView = new View(this);
        lineView.setBackgroundColor(Color.LTGRAY);
        resultLayer.addLayer(lineView, 50, 1500, 980, 2);

        TextView hintTextView = customizeTextView(getString(R.string.LOCALIZE_NFC_ADV_IS_CORRECT), 16, Color.TRANSPARENT, Gravity.CENTER, Color.GRAY);
        resultLayer.addLayer(hintTextView, 50, 1550, 980, LayoutParams.WRAP_CONTENT);

        // The tag comes from the dispatch intent, and every step below reads it.
        Tag myTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        byte[] tagId = myTag.getId();

        Log.e("debug", byte2Hex(tagId));

        // An empty id adds no serial row and leaves isPass unchanged.
        if (byte2Hex(tagId) != null && !byte2Hex(tagId).isEmpty()) {
            isPass = true;
            TextView msg = customizeTextView(getString(R.string.LOCALIZE_NFC_ADV_TAG_SERIAL) + byte2Hex(tagId), 16, Color.TRANSPARENT, Gravity.LEFT, Color.GRAY);
            infoLayout.addView(msg);
        }

        String techList[] = myTag.getTechList();
        String msg = getString(R.string.LOCALIZE_NFC_ADV_TECH);
        // Each tech class name starts with the 17-character android.nfc.tech. prefix, so
        // android.nfc.tech.IsoDep becomes IsoDep. Every entry gets a trailing comma, as in
        // NfcA,Ndef,.
        for (int i = 0; i < techList.length; i++) {
            msg += techList[i].substring(17) + ",";
        }
        Log.e("debug", msg);
        // msg always starts with the tech label, so this row is added whenever that label is
        // non-empty.
        if (msg != null && !msg.isEmpty()) {
            TextView msg1 = customizeTextView(msg, 16, Color.TRANSPARENT, Gravity.LEFT, Color.GRAY);
            infoLayout.addView(msg1);
        }

        // Each matching tech overwrites this, so the last of MifareClassic, MifareUltralight or
        // IsoDep in the tech list wins. With none of them it stays Unknown.
        String cardTypeDesc = "Unknown";
        for (int i = 0; i < techList.length; i++) {
            if ((techList[i].equals(MifareClassic.class.getName()))) {
                try {
                    // A type outside the three cases keeps the current text, and a failure reading
                    // it sets Unknown; both give Mifare Unknown when nothing earlier matched.
                    int type = (MifareClassic.get(myTag)).getType();
                    switch (type) {
                        case MifareClassic.TYPE_CLASSIC:
                            cardTypeDesc = "Classic";
                            break;
                        case MifareClassic.TYPE_PLUS:
                            cardTypeDesc = "Plus";
                            break;
                        case MifareClassic.TYPE_PRO:
                            cardTypeDesc = "Pro";
                            break;
                    }
                } catch (Exception e) {
                    cardTypeDesc = "Unknown";
                }
                Log.e("debug", "Card type:Mifare " + cardTypeDesc);
                cardTypeDesc = "Mifare " + cardTypeDesc;
            } else if ((techList[i].equals(MifareUltralight.class.getName()))) {
                // A type other than these two keeps the previous text, so an unrecognised
                // Ultralight shows as Mifare Unknown.
                int type = MifareUltralight.get(myTag).getType();
                switch (type) {
                    case MifareUltralight.TYPE_ULTRALIGHT:
                        cardTypeDesc = "Ultralight";
                        break;
                    case MifareUltralight.TYPE_ULTRALIGHT_C:
                        cardTypeDesc = "Ultralight C";
                        break;
                }
                Log.e("debug", "Card type:Mifare " + cardTypeDesc);
                cardTypeDesc = "Mifare " + cardTypeDesc;
            } else if ((techList[i].equals(IsoDep.class.getName()))) {
                IsoDep fc = IsoDep.get(myTag);

                Log.e("debug","Card type:IsoDep");

                try {
                    // The connection must be open before the EMV reader sends commands through
                    // provider; the finally block closes it whatever happens.
                    fc.connect();

                    Provider provider = new Provider();
                    provider.setmTagCom(fc);

                    EmvTemplate template;

                    // Contactless mode that reads all application ids and transactions and keeps
                    // the default parsers. readEmvCard sends every command through
                    // Provider.transceive.
                    EmvTemplate.Config config = EmvTemplate.Config()
                            .setContactLess(true)
                            .setReadAllAids(true)
                            .setReadTransactions(true)
                            .setRemoveDefaultParsers(false)
                            .setReadAt(true);

                    template = EmvTemplate.Builder().setProvider(provider)
                            .setConfig(config)
                            .build();

                    try {
                        EmvCard card = template.readEmvCard();
                        // Only a non-empty number is kept, so cardNumber stays empty when the card
                        // gives none.
                        if (card != null && (card.getCardNumber()!=null)&&(!card.getCardNumber().isEmpty())){
                            cardNumber = card.getCardNumber();
                        }
                    } catch (CommunicationException e) {
                        e.printStackTrace();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e){
                    e.printStackTrace();
                } finally {
                    try {
                        fc.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The type is set even if connecting or reading the EMV data failed. cardNumber is
                // cleared for each tag, so it stays empty when a read fails.
                cardTypeDesc = "IsoDep";
            }

        }
        // Every path above leaves cardTypeDesc non-empty, so the type row is always added.
        if (cardTypeDesc != null && !cardTypeDesc.isEmpty()&& !cardTypeDesc.isEmpty()) {
            TextView cardTypeTextView = customizeTextView(getString(R.string.LOCALIZE_NFC_ADV_TYPE) + cardTypeDesc, 16, Color.TRANSPARENT, Gravity.LEFT, Color.GRAY);
            infoLayout.addView(cardTypeTextView);
        }

        String action = intent.getAction();
        // For any other action, the panel pieces built above are never shown.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)){

            nfcTag = myTag;

            if (nfcTag != null){

                if (Arrays.asList(nfcTag.getTechList()).contains(Ndef.class.getName())){
                    ndefTag = Ndef.get(nfcTag);

                    Log.e("debug","ndefTag.getMaxSize():"+ndefTag.getMaxSize());
                    Log.e("debug",ndefTag.getType());
                }

                // Only the first record, across all messages, that yields non-empty text or a URI
                // is shown. Once result is set, later records are not parsed.
                Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                String result = "";

                Log.e("debug","rawMessages == null:"+(rawMsgs == null));
                if (rawMsgs != null)
                {
                    NdefMessage[] msgs = new NdefMessage[rawMsgs.length];

                    for (int i = 0; i < rawMsgs.length; i++)
                    {
                        msgs[i] = (NdefMessage) rawMsgs[i];
                        NdefRecord[] records = msgs[i].getRecords();

                        for (NdefRecord r : records)
                        {
                            if((result == null)||(result.isEmpty())){
                                result = getRecord(r);
                            }
                        }
                    }

                }
                if (result != null && !result.isEmpty()) {
                    isPass = true;
                    TextView msg1 = customizeTextView(getString(R.string.LOCALIZE_NFC_ADV_CONTENT) + result, 16, Color.TRANSPARENT, Gravity.LEFT, Color.GRAY);
                    infoLayout.addView(msg1);
                }

                // The card number uses the same content label as NDEF content, and each of them
                // sets isPass.
                if (cardNumber != null && !cardNumber.isEmpty()) {
                    isPass = true;
                    TextView msg1 = customizeTextView(getString(R.string.LOCALIZE_NFC_ADV_CONTENT) + cardNumber, 16, Color.TRANSPARENT, Gravity.LEFT, Color.GRAY);
                    infoLayout.addView(msg1);
                }

                Button okButton = new Button(this);
                okButton.setBackgroundResource(R.drawable.button);
                okButton.setText(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BATTERY_FINISH);

                okButton.setTextColor(getResources().getColorStateList(R.color.button_text_color));
                // A view keeps a single click listener, so the one set further down replaces this.
                // The button reports the isPass score, not back's 0.
                okButton.setOnClickListener(backPressed);

                // With null, the label shows exactly as written instead of in the button style's
                // capitals.
                okButton.setTransformationMethod(null);

                resultLayer.addLayer(okButton, 325, 1650, 430, 120);
                okButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        Intent returnIntent = new Intent();

                        returnIntent.putExtra("ITEM_ID", __ITEM_ID);
                        if (isPass) {
                            returnIntent.putExtra("SCORE", 100);
                        } else {
                            returnIntent.putExtra("SCORE", 0);
                        }
                        setResult(RESULT_OK, returnIntent);
                        finish();

                    }
                });

                phoneImg.setVisibility(View.GONE);
                directionsTestView.setVisibility(View.GONE);
                // Pausing stops the countdown so the timer doesn't close the panel; the time
                // button is hidden so it can't be unpaused.
                isPaused = true;
                LayoutParams resultParam = resultLayer.generateNewLayout(0, 0, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
                totalLayout.addView(resultLayer, resultParam);
                timeBtn.setVisibility(View.GONE);
            } else {
                showAlert(R.string.LOCALIZE_NFC_CONNECT_FAILED);
            }

        }
    }

    /**
     * size is in dip and form is a Gravity value; every result row is made here.
     */
    protected TextView customizeTextView (String messString, float size, int color, int form, int textColor)
    {
        TextView textView = new TextView(this);
        textView.setText(messString);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        textView.setBackgroundColor(color);
        textView.setGravity(form);
        textView.setTextColor(textColor);
        return textView;
    }

    /**
     * Returns the decoded text for a Text record and the URI for a URI record. It returns an empty
     * string for other types or on any exception, including a malformed text payload.
     */
    public String getRecord(NdefRecord record)
    {

        String result = "";
        try {

            record.getTnf();

            if (Arrays.equals(record.getType(), NdefRecord.RTD_TEXT))
            {
                result = processRtdTextRecord(record.getPayload());
                Log.e("debug",result);
            }
            else if (Arrays.equals(record.getType(), NdefRecord.RTD_URI))
            {
                result = record.toUri()
                        .toString();
                Log.e("debug",result);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;

    }

    /**
     * The first payload byte is a status byte: bit 0x80 (octal 0200) picks UTF-16 over UTF-8, and
     * the low six bits give the language code length. For status 0x02, code en and text Hi, the
     * payload is 5 bytes and the text is read from offset 3 for 2 bytes. An empty payload throws
     * at payload[0], which getRecord catches.
     */
    private String processRtdTextRecord(byte[] payload)
    {

        String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";

        int languageCodeLength = payload[0] & 0x3F;
        String content = "";
        try
        {
            content = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength
                    - 1, textEncoding);
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            Log.e("UnsupportedEncoding", e.toString());
        }

        return content;

    }

    /**
     * Opens the stored Ndef connection. On success it sets isPass and zeroes the countdown, so the
     * next unpaused tick makes it -1 and finishes with 100. A missing tag or a failed connect
     * shows the failure alert.
     */
    private void testNdefTag()
    {

        if (ndefTag != null)
        {
            try
            {
                ndefTag.connect();

                isPass = true;
                stepRemainTime = 0;

            } catch (IOException e)
            {
                showAlert(R.string.LOCALIZE_NFC_CONNECT_FAILED);

                e.printStackTrace();
            }
        } else
        {
            showAlert(R.string.LOCALIZE_NFC_CONNECT_FAILED);
        }
    }

    /**
     * Runs after onCreate and again after returning from NFC settings, so enabling NFC there
     * starts the test on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkNfcFeature();
    }

    /**
     * step is pushed past __ITEM_NUM so the thread loop ends and nextStep's equality check can't
     * send a result from a late tick.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        step = __ITEM_NUM + 1;
        if (timerThread != null) {
            timerThread.interrupt();
        }
    }

    /**
     * The title varies; the message always asks to change device.
     */
    private void showAlert(int resourcesId) {
        String title = getString(resourcesId);
        showAlert(title);
    }

    private void showAlert(String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(R.string.LOCALIZE_NFC_CHANGE_DEVICE);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    /**
     * Convert bytes into a string of lowercase two-digit hex values. Byte 0x2A, for example,
     * will give "2a".
     */
    public String byte2Hex(byte[] b)
    {
        String result = "";
        for (int i = 0; i < b.length; i++) {
            // Adding 0x100 forces three hex digits, so dropping the first keeps a leading zero:
            // 0x05 becomes 105, then 05.
            result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
        }
        return result;
    }

    /**
     * For each byte, append the decimal value of (byte + 256) without its first digit.
     */
    public String byte2Decimal(byte[] b)
    {
        String result = "";
        for (int i = 0; i < b.length; i++) {
            // Values 256 to 511 all have three decimal digits, so each byte gives two: 5 becomes
            // 261 and then 61, and 200 becomes 456 and then 56.
            result += Integer.toString((b[i] & 0xff) + 0x100, 10).substring(1);
        }
        return result;
    }

    /**
     * Finishes only when step equals __ITEM_NUM exactly; the larger values set on back or destroy
     * do nothing here.
     */
    private void nextStep() {
        if (step == __ITEM_NUM) {
            Intent returnIntent = new Intent();

            returnIntent.putExtra("ITEM_ID", __ITEM_ID);
            if (isPass) {
                returnIntent.putExtra("SCORE", 100);
            } else {
                returnIntent.putExtra("SCORE", 0);
            }
            setResult(RESULT_OK, returnIntent);
            finish();

        }
    }

    /**
     * The dialog can't be cancelled, so the user must choose. OK opens the settings screen, and
     * the next onResume checks again. Cancel shows a toast and finishes without setResult, so the
     * caller gets RESULT_CANCELED.
     */
    private void showEnableNfcDialog(){

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.LOCALIZE_NFC_DISABLED_DIAG_TITLE));
        alertDialog.setMessage(getString(R.string.LOCALIZE_NFC_DISABLED_DIAG_CONTENT));
        alertDialog.setCancelable(false);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if(Build.VERSION.SDK_INT >= 16) {
                    //jump to NFC settings (API 16 or higher)
                    Intent intent = new Intent(android.provider.Settings.ACTION_NFC_SETTINGS);
                    startActivity(intent);
                }
                else {
                    //jump to wireless settings (lower Android version)
                    Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                    startActivity(intent);
                }
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // The dialog callback already runs on the main thread, so the toast is shown right
                // away.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CustomToast.makeText(TestView_NfcAdvanced.this,getString(R.string.LOCALIZE_NFC_DISABLED_TOAST),Toast.LENGTH_SHORT).show();
                    }
                });

                finish();

            }
        });
        alertDialog.show();
    }

    /**
     * OK only dismisses the dialog; dispatch and the timer stay off, so only back or fail can end
     * the test.
     */
    private void showNotSupportDialog(){

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(R.string.LOCALIZE_NFC_NO_NFC_ALERT_TITLE);
        alertDialog.setMessage(getString(R.string.LOCALIZE_NFC_NO_NFC_ALERT));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

    }

    /**
     * Replaces the default back handling: it stops the timer and always reports score 0, even
     * after a good scan. Setting step past __ITEM_NUM keeps late ticks from finishing a second
     * time.
     */
    @Override
    public void onBackPressed()
    {
        step = __ITEM_NUM + 1;
        if (timerThread != null) {
            timerThread.interrupt();
        }
        Intent returnIntent = new Intent();

        returnIntent.putExtra("ITEM_ID", __ITEM_ID);
        returnIntent.putExtra("SCORE", 0);
        setResult(RESULT_OK, returnIntent);
        finish();

    }

    /**
     * Adapts an IsoDep connection to the EMV reader's IProvider. setmTagCom must be given the
     * connected IsoDep before any transceive.
     */
    public class Provider implements IProvider {

        private IsoDep mTagCom;

        public void setmTagCom(IsoDep mTagCom) {
            this.mTagCom = mTagCom;
        }

        @Override
        public byte[] transceive(byte[] pCommand) throws CommunicationException {
            byte[] response;
            try {
                // send command to emv card
                response = mTagCom.transceive(pCommand);
            } catch (IOException e) {
                // Wrapping the I/O error lets the CommunicationException handler around
                // readEmvCard receive it.
                throw new CommunicationException(e.getMessage());
            }
            return response;
        }

        @Override
        public byte[] getAt() {
            // Supplies an empty array whatever the card.
            return new byte[0];
        }

    }
}
