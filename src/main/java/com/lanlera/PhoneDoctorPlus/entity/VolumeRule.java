/*
 * Statistics for one volume level, read by Gson: a sample COUNT, an integer MEAN and a float SD.
 */
package com.lanlera.PhoneDoctorPlus.entity;

import com.google.gson.annotations.SerializedName;

public class VolumeRule {
    @SerializedName("COUNT")
    private int count;

    @SerializedName("MEAN")
    private int mean;//平均值

    @SerializedName("SD")
    private float sd; //标准差

    public int getCount() {
        return count;
    }

    public float getSd() {
        return sd;
    }

    public int getMean() {
        return mean;
    }


    public void setCount(int count) {
        this.count = count;
    }

    public void setMean(int mean) {
        this.mean = mean;
    }

    public void setSd(float sd) {
        this.sd = sd;
    }
}
