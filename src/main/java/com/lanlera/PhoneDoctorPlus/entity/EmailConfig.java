/*
 * Gson-mapped email settings: body, recipient and subject text under BODY, TO and SUBJECT. It is
 * Serializable, as is the ExtraConfig that holds it, so both can go through Java serialization
 * together.
 */
package com.lanlera.PhoneDoctorPlus.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EmailConfig implements Serializable {

    @SerializedName("BODY")
    private String body;
    @SerializedName("TO")
    private String mailTo;
    @SerializedName("SUBJECT")
    private String subject;

    public String getBody() {
        return body;
    }

    public String getMailTo() {
        return mailTo;
    }

    public String getSubject() {
        return subject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setMailTo(String mailTo) {
        this.mailTo = mailTo;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
}
