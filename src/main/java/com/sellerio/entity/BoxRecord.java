package com.sellerio.entity;

/**
 * One opening of the box (getBoxRecords' boxRecordList). Gson fills the fields by their JSON keys.
 */
public class BoxRecord {

    /** "yyyy-MM-dd HH:mm:ss". */
    private String createdTime;
    /** Who opened it: a member of the box or a courier. */
    private String userName;
    /** A path under VolleyUtil.imgURL, or "" / "null". */
    private String headPhoto;
    /** 1 a member of the box, otherwise a courier. */
    private int userType;
    /** For a member: 0 ordinary user, 1 administrator. */
    private int boxPermission;
    /** For a courier: his company and job number. */
    private String companyName;
    private String jobNumber;
    /** The compartment: 1 upper, 2 lower, 0 not told. */
    private int boxIndex;

    public String getCreatedTime() {
        return createdTime;
    }

    public String getUserName() {
        return userName;
    }

    public String getHeadPhoto() {
        return headPhoto;
    }

    public int getUserType() {
        return userType;
    }

    public int getBoxPermission() {
        return boxPermission;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getJobNumber() {
        return jobNumber;
    }

    public int getBoxIndex() {
        return boxIndex;
    }
}
