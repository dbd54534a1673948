/*
 * Gson-mapped speed test entry for one network: carrier name, IP, network name and a list of
 * SpeedConfig download targets under SPEED_CONFIG.
 */
package com.lanlera.PhoneDoctorPlus.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SpeedTestItem {

    @SerializedName("CARRIER_NAME")
    private String carrierName;
    @SerializedName("IP")
    private String ip;
    @SerializedName("NETWORK_NAME")
    private String networkName;
    /**
     * Null when SPEED_CONFIG is missing; each SpeedConfig keeps its own retry count, failure flag
     * and timing.
     */
    @SerializedName("SPEED_CONFIG")
    private List<SpeedConfig> speedConfigs;

    public String getCarrierName() {
        return carrierName;
    }

    public String getIp() {
        return ip;
    }

    public String getNetworkName() {
        return networkName;
    }

    public List<SpeedConfig> getSpeedConfigs() {
        return speedConfigs;
    }

    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public void setSpeedConfigs(List<SpeedConfig> speedConfigs) {
        this.speedConfigs = speedConfigs;
    }
}
