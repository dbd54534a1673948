/*
 * Carries one nullable HEALTH integer; @Keep stops code shrinkers from renaming or removing the
 * field.
 */
package com.lanlera.PhoneDoctorPlus.entity;

import androidx.annotation.Keep;

public class BatteryHealthRes {
    @Keep
    private Integer HEALTH;

    public Integer getHEALTH() {
        return HEALTH;
    }

    public void setHEALTH(Integer HEALTH) {
        this.HEALTH = HEALTH;
    }
}
