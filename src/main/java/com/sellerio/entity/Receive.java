package com.sellerio.entity;

/**
 * A parcel delivered into the box (getReceiveRecords' recordList). Gson fills the fields by their
 * JSON keys.
 */
public class Receive {

    /**
     * "yyyy-MM-dd HH:mm:ss.S" (e.g. "2016-05-03 14:07:22.0"); the list drops its last five
     * characters, leaving "2016-05-03 14:07".
     * Empty if unknown.
     */
    private String arriveTime;
    /** As arriveTime; empty while the parcel is still in the box. */
    private String fetchTime;
    /** The courier who put the parcel in. */
    private String userName;
    /** A path under VolleyUtil.imgURL, or "" / "null" when there is no avatar. */
    private String headPhoto;
    /** 0 not taken out yet, 1 taken out. */
    private int isFetch;

    public String getArriveTime() {
        return arriveTime;
    }

    public String getFetchTime() {
        return fetchTime;
    }

    public String getUserName() {
        return userName;
    }

    public String getHeadPhoto() {
        return headPhoto;
    }

    public int getIsFetch() {
        return isFetch;
    }
}
