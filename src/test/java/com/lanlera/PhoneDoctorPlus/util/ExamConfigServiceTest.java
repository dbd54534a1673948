package com.lanlera.PhoneDoctorPlus.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.lanlera.PhoneDoctorPlus.stub.ServiceStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** The exam config as LoadActivity asks for it: an API key made of today's GMT date, checked by the service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ExamConfigServiceTest {

    private ServiceStandIn service;

    @Before
    public void startService() {
        service = ServiceStandIn.start(0);
        System.setProperty(RESTHelper.SERVICE_PROPERTY, service.baseUrl());
    }

    @After
    public void stopService() {
        System.clearProperty(RESTHelper.SERVICE_PROPERTY);
        service.stop();
    }

    private static String apiKey(long time) throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // GMT keeps the formatted date the same whatever the test machine's own time zone.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        AesUtil aes = new AesUtil();
        aes.init();
        return aes.encrypt(sdf.format(new Date(time)));
    }

    private static String examConfig(String apiKey) throws Exception {
        JSONObject sendData = new JSONObject();
        sendData.accumulate("API_KEY", apiKey);
        sendData.accumulate("OS", "ANDROID");
        // The request body has exactly two fields, API_KEY and OS.
        return new RESTHelper(RuntimeEnvironment.getApplication()).examConfig(sendData);
    }

    @Test
    public void todaysKeyGetsTheThresholdsTheTestScreensRead() throws Exception {
        String reply = examConfig(apiKey(System.currentTimeMillis()));
        JsonHelper jsonHelper = new JsonHelper();
        assertEquals(0, jsonHelper.getResultCode(reply));

        // Stores the config exactly as the test screens read it, so the getExamConfig lookups
        // below parse the service's own reply.
        Constants.examConfig = jsonHelper.getField(reply, "EXAM_CONFIG");
        assertEquals(60, jsonHelper.getIntField(Util.getExamConfig(1).toString(), "DP_BLOCK_SIZE"));
        assertEquals(50, jsonHelper.getIntField(Util.getExamConfig(31).toString(), "FREQUENCY_TOLERANCE"));
        // SAFE_RANGE comes back as text and is parsed to a float, compared within 1e-6.
        assertEquals(0.3f, Float.parseFloat(jsonHelper.getField(Util.getExamConfig(508).toString(), "SAFE_RANGE")), 1e-6f);
    }

    @Test
    public void yesterdaysOrBrokenKeyIsRefused() throws Exception {
        JsonHelper jsonHelper = new JsonHelper();
        // Going back 24 hours always gives the previous GMT date, which must get a negative result
        // code.
        String stale = examConfig(apiKey(System.currentTimeMillis() - 24L * 3600 * 1000));
        assertTrue(jsonHelper.getResultCode(stale) < 0);
        assertEquals("", jsonHelper.getField(stale, "EXAM_CONFIG"));

        // Text that is not valid cipher text only has to get a non-zero code; its sign is not
        // checked.
        String broken = examConfig("not-a-key");
        assertNotEquals(0, jsonHelper.getResultCode(broken));
        assertEquals("", jsonHelper.getField(broken, "EXAM_CONFIG"));
    }
}
