package com.sellerio.entity;

/**
 * A parcel the user sent (getSendRecords' recordList). Gson fills the fields by their JSON keys.
 */
public class Record {

    /** The order's id; numeric text, OrderActivity parses it. */
    private String expressId;
    /** 0 waiting for a courier, 1 waiting for pick-up, 2 waiting for payment, 3 sent, 4 cancelled. */
    private int state;
    /** "yyyy-MM-dd HH:mm:ss"; the list shows its first 16 characters. */
    private String createdTime;
    private String receiverName;
    private String receiverPhone;
    /** Province, city and district, then "\n", then the street. */
    private String address;
    /** The goods sent. */
    private String depositum;
    /** The sender's remark. */
    private String description;
    /** The fare in yuan. */
    private double fare;
    /** The courier who took the order, his company and job number. */
    private String courierName;
    private String companyName;
    private String jobNumber;
    /** The courier's avatar: a path under VolleyUtil.imgURL, or "" / "null". */
    private String headPhoto;
    /** Tracking: the waybill number, the company's short code and logo, its phone. */
    private String trackNumber;
    private String abbreviation;
    private String logo;
    private String contact1;

    public String getExpressId() {
        return expressId;
    }

    public int getState() {
        return state;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public String getReceiverPhone() {
        return receiverPhone;
    }

    public String getAddress() {
        return address;
    }

    public String getDepositum() {
        return depositum;
    }

    public String getDescription() {
        return description;
    }

    public double getFare() {
        return fare;
    }

    public String getCourierName() {
        return courierName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getJobNumber() {
        return jobNumber;
    }

    public String getHeadPhoto() {
        return headPhoto;
    }

    public String getTrackNumber() {
        return trackNumber;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public String getLogo() {
        return logo;
    }

    public String getContact1() {
        return contact1;
    }
}
