/*
 * Holds one checkup item's fields as public values, normalizing its string fields once in the
 * constructor.
 */
package com.lanlera.PhoneDoctorPlus.util;

import java.io.Serializable;
import java.util.Locale;

public class Checkup implements Serializable {
    public int itemId;
    public int itemGroup;
    public String itemName;
    public String itemImgName;
    public int itemResult;
    public int itemScore;
    public String itemDate;
    public boolean isAdv;

    /**
     * itemName, itemImgName and itemDate must be non-null. Lowercasing before removing ".png"
     * strips any casing of the extension, so "Battery.PNG " becomes "battery"; any nonzero isAdv
     * becomes true.
     */
    public Checkup(int itemId, int itemGroup, String itemName, String itemImgName, int itemResult, int itemScore, String itemDate, int isAdv) {
        this.itemId = itemId;
        this.itemGroup = itemGroup;
        this.itemName = itemName.trim();
        this.itemImgName = itemImgName.toLowerCase(Locale.ENGLISH).replace(".png", "").trim();
        this.itemResult = itemResult;
        this.itemScore = itemScore;
        this.itemDate = itemDate.trim();
        this.isAdv = isAdv != 0;
    }
}
