/*
 * Groups comparison entries into Build, Display and Sensor lists plus an overall Summary, each
 * bound by @SerializedName to its capitalised JSON key.
 */
package com.lanlera.PhoneDoctorPlus.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DiffItem {

    @SerializedName("Build")
    private List<DiffDetail> build;
    @SerializedName("Display")
    private List<DiffDetail> display;
    @SerializedName("Sensor")
    private List<DiffDetail> sensor;
    @SerializedName("Summary")
    private Summary summary;

    public List<DiffDetail> getBuild() {
        return build;
    }

    /**
     * Adds the sizes of the three lists, treating a null list as zero; e.g. 3 build entries, no
     * display list and 2 sensor entries give 5. The Summary is not counted.
     */
    public int getDiffDetailSize() {
        int diffSize = 0;
        if (build != null) {
            diffSize += build.size();
        }

        if (display != null) {
            diffSize += display.size();
        }

        if (sensor != null) {
            diffSize += sensor.size();
        }
        return diffSize;
    }

    public List<DiffDetail> getDisplay() {
        return display;
    }

    public List<DiffDetail> getSensor() {
        return sensor;
    }

    public Summary getSummary() {
        return summary;
    }

    public void setBuild(List<DiffDetail> build) {
        this.build = build;
    }

    public void setDisplay(List<DiffDetail> display) {
        this.display = display;
    }

    public void setSensor(List<DiffDetail> sensor) {
        this.sensor = sensor;
    }

    public void setSummary(Summary summary) {
        this.summary = summary;
    }
}
