/*
 * Gson-mapped thresholds for a charging test: two battery percentages, a time limit in seconds per
 * level and a level count. The class has only the implicit no-argument constructor, so Gson runs
 * the field initializers, and the defaults 80, 40, 300 and 2 stay in place for any key missing
 * from the JSON.
 */
package com.lanlera.PhoneDoctorPlus.entity;

import com.google.gson.annotations.SerializedName;

public class ChargeStandard {
    @SerializedName("START_MAX_LEVEL")
    private int startMaxLevel = 80;//开始测试的百分比，默认是80%

    @SerializedName("START_MIN_LEVEL")
    private int startMinLevel = 40;//停止测试的百分比 默认是40%

    @SerializedName("MAX_SECOND_PER_LEVEL")
    private int maxSecPerLevel = 300; //每级电量最大时间 默认300s

    @SerializedName("LEVELS")
    private int testLevels = 2; //测试等级数 默认2


    public int getMaxSecPerLevel() {
        return maxSecPerLevel;
    }

    public int getStartMaxLevel() {
        return startMaxLevel;
    }

    public int getStartMinLevel() {
        return startMinLevel;
    }

    public int getTestLevels() {
        return testLevels;
    }


    public void setMaxSecPerLevel(int maxSecPerLevel) {
        this.maxSecPerLevel = maxSecPerLevel;
    }

    public void setStartMaxLevel(int startMaxLevel) {
        this.startMaxLevel = startMaxLevel;
    }

    public void setStartMinLevel(int startMinLevel) {
        this.startMinLevel = startMinLevel;
    }

    public void setTestLevels(int testLevels) {
        this.testLevels = testLevels;
    }
}
