/*
 * Gson-mapped switch with a list of BannerItem entries under BANNERS; with their keys missing,
 * isEnabled reads false and the list is null.
 */
package com.lanlera.PhoneDoctorPlus.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ValidationConfig {


    @SerializedName("IS_ENABLED")
    private boolean isEnabled;
    @SerializedName("BANNERS")
    private List<BannerItem> bannerItems;

    public List<BannerItem> getBannerItems() {
        return bannerItems;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setBannerItems(List<BannerItem> bannerItems) {
        this.bannerItems = bannerItems;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }
}
