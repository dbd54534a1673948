/*
 * Gson-mapped login settings: a LOGIN_METHOD object of per-provider flags plus STAT_DESCRIPTION
 * and STAT_ID strings. Field and accessor names keep the JSON key spelling with the first letter
 * lower-cased, and @SerializedName ties each field to its upper-case key.
 */
package com.lanlera.PhoneDoctorPlus.entity;

import com.google.gson.annotations.SerializedName;

public class ThirdPartyLoginEnable {

    @SerializedName("LOGIN_METHOD")
    private LOGINMETHODBean lOGIN_METHOD;
    @SerializedName("STAT_DESCRIPTION")
    private String sTAT_DESCRIPTION;
    @SerializedName("STAT_ID")
    private String sTAT_ID;

    public LOGINMETHODBean getlOGIN_METHOD() {
        return lOGIN_METHOD;
    }

    public void setlOGIN_METHOD(LOGINMETHODBean lOGIN_METHOD) {
        this.lOGIN_METHOD = lOGIN_METHOD;
    }

    public String getsTAT_DESCRIPTION() {
        return sTAT_DESCRIPTION;
    }

    public void setsTAT_DESCRIPTION(String sTAT_DESCRIPTION) {
        this.sTAT_DESCRIPTION = sTAT_DESCRIPTION;
    }

    public String getsTAT_ID() {
        return sTAT_ID;
    }

    public void setsTAT_ID(String sTAT_ID) {
        this.sTAT_ID = sTAT_ID;
    }

    /**
     * Static, so it is created without an enclosing ThirdPartyLoginEnable. Each flag is a Boolean
     * object, so a provider missing from the JSON reads as null rather than false.
     */
    public static class LOGINMETHODBean {

        @SerializedName("FACEBOOK")
        private Boolean fACEBOOK;
        @SerializedName("GOOGLE")
        private Boolean gOOGLE;
        @SerializedName("APPLE")
        private Boolean aPPLE;

        public Boolean getfACEBOOK() {
            return fACEBOOK;
        }

        public void setfACEBOOK(Boolean fACEBOOK) {
            this.fACEBOOK = fACEBOOK;
        }

        public Boolean getgOOGLE() {
            return gOOGLE;
        }

        public void setgOOGLE(Boolean gOOGLE) {
            this.gOOGLE = gOOGLE;
        }

        public Boolean getaPPLE() {
            return aPPLE;
        }

        public void setaPPLE(Boolean aPPLE) {
            this.aPPLE = aPPLE;
        }
    }
}
