/*
 * One test entry with a title, a numeric id, a result and a list of reason strings.
 */
package com.lanlera.PhoneDoctorPlus.entity;

import java.util.ArrayList;
import java.util.List;

public class TestItem {
    private String title;
    private int id;
    /**
     * A Boolean object, so null stays distinct from true and false until setResult is called.
     */
    private Boolean result;
    private List<String> reasons;

    public TestItem(String t, int id) {
        this.title = t;
        this.id = id;
    }

    /**
     * Creates the list on first use, so getReasons returns null until a reason is added or
     * setReasons is called; duplicate reasons are kept.
     */
    public void addReason(String reason) {
        if (reasons == null) {
            reasons = new ArrayList<>();
        }
        reasons.add(reason);
    }

    public int getId() {
        return id;
    }

    public List<String> getReasons() {
        return reasons;
    }

    public Boolean getResult() {
        return result;
    }

    public String getTitle() {
        return title;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setReasons(List<String> reasons) {
        this.reasons = reasons;
    }

    public void setResult(Boolean result) {
        this.result = result;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
