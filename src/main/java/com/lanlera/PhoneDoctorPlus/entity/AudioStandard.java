/*
 * Holds the recording rules for the front and back microphones, each a RecorderRule with receiver
 * and speaker volume rules.
 */
package com.lanlera.PhoneDoctorPlus.entity;

public class AudioStandard {
    private RecorderRule frontMicRule; //前置话筒
    private RecorderRule backMicRule; //后置话筒

    public RecorderRule getBackMicRule() {
        return backMicRule;
    }


    public RecorderRule getFrontMicRule() {
        return frontMicRule;
    }


    public void setBackMicRule(RecorderRule backMicRule) {
        this.backMicRule = backMicRule;
    }


    public void setFrontMicRule(RecorderRule frontMicRule) {
        this.frontMicRule = frontMicRule;
    }
}
