package com.lanlera.PhoneDoctorPlus.util;

import java.util.Locale;

/**
 * The build flavours. fromString accepts a flavour name (BuildConfig.FLAVOR) or an application id.
 */
public enum ProductFlavor {
    PhoneDoctorPlus("com.lanlera.PhoneDoctorPlus2"),
    BlueWave("com.lanlera.PhoneDoctorPlus.bluewave");

    private final String applicationId;

    ProductFlavor(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    /** The flavour of the given name or application id; PhoneDoctorPlus when none matches. */
    public static ProductFlavor fromString(String value) {
        if (value != null) {
            String v = value.trim();
            for (ProductFlavor flavor : values()) {
                if (flavor.name().equalsIgnoreCase(v) || flavor.applicationId.equalsIgnoreCase(v))
                    return flavor;
            }
            if (v.toLowerCase(Locale.US).contains("bluewave"))
                return BlueWave;
        }
        return PhoneDoctorPlus;
    }
}
