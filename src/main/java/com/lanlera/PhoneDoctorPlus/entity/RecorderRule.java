/*
 * Pairs two PlayerRule sets, one for the receiver and one for the speaker, each giving volume
 * statistics per volume level.
 */
package com.lanlera.PhoneDoctorPlus.entity;

public class RecorderRule {

    private PlayerRule receiverRule; //听筒音量规则
    private PlayerRule speakerRule; //扬声器音量规则

    public PlayerRule getReceiverRule() {
        return receiverRule;
    }

    public PlayerRule getSpeakerRule() {
        return speakerRule;
    }

    public void setReceiverRule(PlayerRule receiverRule) {
        this.receiverRule = receiverRule;
    }


    public void setSpeakerRule(PlayerRule speakerRule) {
        this.speakerRule = speakerRule;
    }
}
