/*
 * Overall comparison result read by Gson: an integer PROB and a RANK string, held by DiffItem
 * under Summary.
 */
package com.lanlera.PhoneDoctorPlus.entity;

import com.google.gson.annotations.SerializedName;

public class Summary {

    @SerializedName("PROB")
    private int prob;
    @SerializedName("RANK")
    private String rank;

    public int getProb() {
        return prob;
    }

    public String getRank() {
        return rank;
    }

    public void setProb(int prob) {
        this.prob = prob;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }
}
