package com.lanlera.PhoneDoctorPlus.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One banner of VALIDATION_CONFIG "BANNERS": the image to download and the sogigo:// action of a tap.
 */
public class BannerItem implements Serializable {

    @SerializedName("IMAGE_URL")
    private String imageUrl;

    @SerializedName("ACTION")
    private String action;

    public String getImageUrl() {
        return imageUrl;
    }

    public String getAction() {
        return action;
    }
}
