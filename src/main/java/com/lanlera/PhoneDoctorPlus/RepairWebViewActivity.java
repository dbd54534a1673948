package com.lanlera.PhoneDoctorPlus;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.lanlera.PhoneDoctorPlus.entity.EmailConfig;
import com.lanlera.PhoneDoctorPlus.entity.ExtraConfig;
import com.lanlera.PhoneDoctorPlus.util.Constants;
import com.lanlera.PhoneDoctorPlus.util.RESTHelper;

import java.util.Locale;

/**
 * The repair, insurance and activity pages: the HTML the service sent as REPAIR_CONFIG, INSURANCE_CONFIG or
 * ACTIVITY_CONFIG (kept in Constants by LoadActivity), chosen by the int extra DRAWER_ID: 2 repair, 5 insurance,
 * 7 the activity page from the report, 9 the activity page from the checkup drawer. The page's relative links resolve
 * against the member portal. A mailto link opens a mail app, filled in from the config's EMAIL_CONFIG where the link
 * leaves a part out.
 * <p>
 * The activity page from the checkup drawer (9) is started for a result: a link into the member portal closes it with
 * RESULT_OK and hands the link's path to the member page (Constants.activityTreeNextUrl and
 * MainActivity.isFromActivityTree), which loads it once the checkup page has moved the pager there.
 */
public class RepairWebViewActivity extends BaseWebViewActivity {
    public static final String DRAWER_ID = "DRAWER_ID";
    public static final int DRAWER_ID_REPAIR = 2;
    public static final int DRAWER_ID_INSURANCE = 5;
    public static final int DRAWER_ID_ACTIVITY_FROM_REPORT = 7;
    public static final int DRAWER_ID_ACTIVITY_FROM_ONGOING = 9;

    private int drawerId;
    private ExtraConfig config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.reload).setVisibility(View.GONE);
        drawerId = getIntent().getIntExtra(DRAWER_ID, DRAWER_ID_REPAIR);
        config = configOf(drawerId);
        if (config == null || config.getHtml() == null || config.getHtml().isEmpty()) {
            // nothing was sent for this page
            Log.e("debug", "RepairWebViewActivity: no page for DRAWER_ID " + drawerId);
            finish();
            return;
        }
        webView.loadDataWithBaseURL(portal(), config.getHtml(), "text/html", "utf-8", null);
    }

    private static ExtraConfig configOf(int drawerId) {
        switch (drawerId) {
            case DRAWER_ID_REPAIR:
                return Constants.repairConfig;
            case DRAWER_ID_INSURANCE:
                return Constants.insuranceConfig;
            case DRAWER_ID_ACTIVITY_FROM_REPORT:
            case DRAWER_ID_ACTIVITY_FROM_ONGOING:
                return Constants.activityConfig;
            default:
                return null;
        }
    }

    /** The member portal's address, which the member page also loads Constants.activityTreeNextUrl under. */
    private static String portal() {
        return RESTHelper.serviceUrl(BuildConfig.SOGIGO_HOST);
    }

    @Override
    protected boolean hasAction(String url) {
        if (url == null) {
            return false;
        }
        if (url.toLowerCase(Locale.US).startsWith("mailto:")) {
            sendMail(url);
            return true;
        }
        if (drawerId == DRAWER_ID_ACTIVITY_FROM_ONGOING && url.startsWith(portal())) {
            Constants.activityTreeNextUrl = url.substring(portal().length());
            MainActivity.isFromActivityTree = true;
            setResult(RESULT_OK, new Intent());
            finish();
            overridePendingTransition(0, 0);
            return true;
        }
        return super.hasAction(url);
    }

    private void sendMail(String url) {
        MailTo mailTo = MailTo.parse(url);
        EmailConfig emailConfig = config.getEmailConfig();
        String to = mailTo.getTo();
        String subject = mailTo.getSubject();
        String body = mailTo.getBody();
        if (emailConfig != null) {
            if (to == null || to.isEmpty()) {
                to = emailConfig.getMailTo();
            }
            if (subject == null || subject.isEmpty()) {
                subject = emailConfig.getSubject();
            }
            if (body == null || body.isEmpty()) {
                body = emailConfig.getBody();
            }
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (to == null ? "" : to)));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to == null ? "" : to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject == null ? "" : subject);
        intent.putExtra(Intent.EXTRA_TEXT, body == null ? "" : body);
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.LOCALIZE_ABOUT_CHOOSE_MAILSW)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
