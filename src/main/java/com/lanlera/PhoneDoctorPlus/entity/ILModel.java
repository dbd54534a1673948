package com.lanlera.PhoneDoctorPlus.entity;

/**
 * A battery sample: the battery percent and a long reading (charge counter, current, energy).
 */
public class ILModel {

    private int i;
    private long l;

    public ILModel(int i, long l) {
        this.i = i;
        this.l = l;
    }

    public int getI() {
        return i;
    }

    public long getL() {
        return l;
    }
}
