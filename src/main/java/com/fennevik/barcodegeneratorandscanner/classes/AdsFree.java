package com.fennevik.barcodegeneratorandscanner.classes;

/**
 * The ads-free record: read by Gson from the backend's check-ads-free answer and written under
 * t_ads_free at sign-in. full is true only for a user who paid.
 */
public class AdsFree {
    private String uid, contact;
    private boolean full;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public boolean isFull() {
        return full;
    }

    public void setFull(boolean full) {
        this.full = full;
    }
}
