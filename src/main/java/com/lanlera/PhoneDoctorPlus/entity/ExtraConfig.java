/*
 * Gson-mapped optional feature: an on/off flag that defaults to false, an HTML string and a nested
 * EmailConfig. Both this class and EmailConfig are Serializable, so the whole object can be
 * written through Java serialization.
 */
package com.lanlera.PhoneDoctorPlus.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ExtraConfig implements Serializable {

    @SerializedName("IS_ENABLED")
    private boolean isEnabled = false;


    @SerializedName("HTML")
    private String html;

    @SerializedName("EMAIL_CONFIG")
    private EmailConfig emailConfig;

    public EmailConfig getEmailConfig() {
        return emailConfig;
    }

    public String getHtml() {
        return html;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEmailConfig(EmailConfig emailConfig) {
        this.emailConfig = emailConfig;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public void setHtml(String html) {
        this.html = html;
    }
}
