/*
 * One Gson-mapped comparison entry read from the NAME, PROB and TYPE keys, plus a local animation
 * flag.
 */
package com.lanlera.PhoneDoctorPlus.entity;

import com.google.gson.annotations.SerializedName;

public class DiffDetail {

    @SerializedName("NAME")
    private String name;
    @SerializedName("PROB")
    private int prob;
    @SerializedName("TYPE")
    private String type;
    private boolean isAnimation;

    public boolean isAnimation() {
        return isAnimation;
    }

    public void setAnimation(boolean animation) {
        isAnimation = animation;
    }

    public String getName() {
        return name;
    }

    public int getProb() {
        return prob;
    }

    public String getType() {
        return type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProb(int prob) {
        this.prob = prob;
    }

    public void setType(String type) {
        this.type = type;
    }
}
