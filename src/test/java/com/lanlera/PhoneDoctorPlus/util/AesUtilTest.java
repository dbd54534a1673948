/*
 * AesUtil, once init has run, must turn a string into different text that decrypts back to it, and
 * decrypt must throw when that text is altered.
 */
package com.lanlera.PhoneDoctorPlus.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AesUtilTest {

    @Test
    public void apiKeyRoundTripsAndDamagedTextIsRefused() throws Exception {
        AesUtil aes = new AesUtil();
        aes.init();
        String key = aes.encrypt("2026-12-17");
        assertNotEquals("2026-12-17", key);
        assertEquals("2026-12-17", aes.decrypt(key));
        try {
            // Swapping the last eight Base64 characters changes the final encrypted bytes, so
            // decrypt must throw rather than return some text.
            aes.decrypt(key.substring(0, key.length() - 8) + "AAAAAAA=");
            fail("a damaged cipher text was accepted");
        } catch (Exception expected) {
            // padding or Base64 error
        }
    }
}
