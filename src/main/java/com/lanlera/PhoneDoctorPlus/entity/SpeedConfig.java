/*
 * One download target of a speed test: name, size and URL come from JSON, while the remaining
 * fields hold per-run state changed only through their setters.
 */
package com.lanlera.PhoneDoctorPlus.entity;

import com.google.gson.annotations.SerializedName;

public class SpeedConfig {

    @SerializedName("NAME")
    private String name;
    @SerializedName("SIZE")
    private long size;
    @SerializedName("URL")
    private String url;
    private int retryCount = 0;
    private boolean isFailed = false;
    /**
     * Not computed from size and the two times in this class; it holds whatever setKbps was given,
     * 0.0 until then.
     */
    private float kbps;
    private long startTime = 0;
    private long endTime = 0;

    public long getEndTime() {
        return endTime;
    }


    public float getKbps() {
        return kbps;
    }

    public String getName() {
        return name;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public long getSize() {
        return size;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getUrl() {
        return url;
    }

    public boolean isFailed() {
        return isFailed;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }


    public void setFailed(boolean failed) {
        isFailed = failed;
    }

    public void setKbps(float kbps) {
        this.kbps = kbps;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
