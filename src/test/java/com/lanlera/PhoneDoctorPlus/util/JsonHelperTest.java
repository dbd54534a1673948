/*
 * Checks that nested objects and arrays come back as JSON text that can be read again, that
 * numbers are read from text, and that missing, null or non-JSON input gives an empty string, -1
 * or RESULT_NO_REPLY instead of an exception.
 */
package com.lanlera.PhoneDoctorPlus.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** JsonHelper as the callers chain it over service replies. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JsonHelperTest {

    private final JsonHelper json = new JsonHelper();

    @Test
    public void nestedFieldsChainAsJsonText() {
        String reply = "{\"RESULT_CODE\":0,\"AUDIO_STANDARD\":{\"backmic\":{\"speaker\":{\"Dual\":{\"1\":{\"MEAN\":70}}}}},"
                + "\"BANNERS\":[{\"IMAGE_URL\":\"u\"}],\"T\":\"12.5\"}";
        // Each getField returns the inner object as text, so the four calls walk AUDIO_STANDARD,
        // backmic, speaker and Dual by reading that text again.
        String dual = json.getField(json.getField(json.getField(json.getField(reply, "AUDIO_STANDARD"), "backmic"), "speaker"), "Dual");
        assertEquals(70, json.getIntField(json.getField(dual, "1"), "MEAN"));
        assertEquals("[{\"IMAGE_URL\":\"u\"}]", json.getField(reply, "BANNERS"));
        // The string "12.5" still reads as 12, so getIntField converts text values and drops the
        // fraction rather than failing.
        assertEquals(12, json.getIntField(reply, "T"));
        assertEquals(0, json.getResultCode(reply));
        assertEquals(-2, json.getResultCode("{\"RESULT_CODE\":-2,\"msg\":\"x\"}"));
    }

    @Test
    public void missingNullAndInvalidInputReadEmptyWithoutThrowing() {
        assertEquals("", json.getField("{\"a\":1}", "b"));
        // A JSON null reads as empty, not as the text null.
        assertEquals("", json.getField("{\"token\":null}", "token"));
        assertEquals("", json.getField(null, "a"));
        assertEquals("", json.getField("<html>502</html>", "a"));
        // Empty input gives empty output again, so a chain that breaks partway reads empty at the
        // end rather than throwing in the middle.
        assertEquals("", json.getField(json.getField("{\"a\":1}", "missing"), "deeper"));
        assertEquals(-1, json.getIntField("{\"a\":\"x\"}", "a"));
        assertEquals(-1, json.getIntField(null, "a"));
        assertEquals(JsonHelper.RESULT_NO_REPLY, json.getResultCode(null));
        // A reply without RESULT_CODE and a top-level array both count as no reply, the same as
        // null.
        assertEquals(JsonHelper.RESULT_NO_REPLY, json.getResultCode("{\"token\":\"t\"}"));
        assertEquals(JsonHelper.RESULT_NO_REPLY, json.getResultCode("[1,2]"));
    }
}
