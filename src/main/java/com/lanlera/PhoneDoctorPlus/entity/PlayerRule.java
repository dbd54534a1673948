/*
 * Maps volume fractions to VolumeRule statistics: @SerializedName binds the JSON keys "1", "0.8",
 * "0.6" and "0.4" to the hundred, eighty, sixty and forty percent fields. A key missing from the
 * JSON leaves its field null, so the matching getter returns null.
 */
package com.lanlera.PhoneDoctorPlus.entity;

import com.google.gson.annotations.SerializedName;

public class PlayerRule {
    @SerializedName("1")
    private VolumeRule hundredPer;
    @SerializedName("0.8")
    private VolumeRule eightyPer;
    @SerializedName("0.6")
    private VolumeRule sixtyPer;
    @SerializedName("0.4")
    private VolumeRule fortyPer;

    public VolumeRule getEightyPer() {
        return eightyPer;
    }

    public VolumeRule getFortyPer() {
        return fortyPer;
    }

    public VolumeRule getHundredPer() {
        return hundredPer;
    }

    public VolumeRule getSixtyPer() {
        return sixtyPer;
    }

    public void setEightyPer(VolumeRule eightyPer) {
        this.eightyPer = eightyPer;
    }

    public void setFortyPer(VolumeRule fortyPer) {
        this.fortyPer = fortyPer;
    }

    public void setHundredPer(VolumeRule hundredPer) {
        this.hundredPer = hundredPer;
    }

    public void setSixtyPer(VolumeRule sixtyPer) {
        this.sixtyPer = sixtyPer;
    }
}
