/*
 * Gson-mapped report setting: an on/off flag, an ACTION string and an image held as Base64 text
 * under IMAGE_BASE64. With IS_ENABLED missing from the JSON the flag reads false.
 */
package com.lanlera.PhoneDoctorPlus.entity;

import com.google.gson.annotations.SerializedName;

public class ExamReportConfig {
    @SerializedName("IS_ENABLED")
    private boolean isEnabled;
    @SerializedName("ACTION")
    private String action;
    @SerializedName("IMAGE_BASE64")
    private String imageBase64;

    public String getAction() {
        return action;
    }

    public String getImageBase64() {
        return imageBase64;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public void setImageBase64(String imageBase64) {
        this.imageBase64 = imageBase64;
    }
}
