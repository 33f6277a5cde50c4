package com.sellerio.entity;

/**
 * A courier (the data of getCourierInfo.app). Gson fills the fields by their JSON keys.
 */
public class Courier {
    private String courierName;
    private String companyName;
    /** The avatar, a path under VolleyUtil.imgURL. */
    private String headPhoto;
    /** The job number. */
    private String jobNumber;

    public String getCourierName() {
        return courierName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getHeadPhoto() {
        return headPhoto;
    }

    public String getJobNumber() {
        return jobNumber;
    }
}
