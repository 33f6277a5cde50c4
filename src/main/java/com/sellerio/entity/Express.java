package com.sellerio.entity;

/**
 * A sent order (the data of getExpressById.app and getExpressByBox.app). Gson fills the fields by
 * their JSON keys.
 */
public class Express {
    private int expressId;
    /** 0 waiting for a courier, 1 waiting for pick-up, 2 waiting for payment, 3 sent, 4 cancelled. */
    private int state;
    private String receiverName;
    private String receiverPhone;
    private String receiverAddress;
    /** The goods sent. */
    private String depositum;
    /** The sender's remark. */
    private String description;
    private String companyName;
    private double fare;
    /** "yyyy-MM-dd HH:mm:ss". */
    private String createdTime;
    /** When the courier took the order, "yyyy-MM-dd HH:mm:ss". */
    private String receiveOrderTime;
    private String courierPhone;
    private String trackNumber;
    /** The company's short code, for tracking. */
    private String abbreviation;
    private String logo;
    /** The company's phone. */
    private String contact1;

    public int getExpressId() {
        return expressId;
    }

    public int getState() {
        return state;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public String getReceiverPhone() {
        return receiverPhone;
    }

    public String getReceiverAddress() {
        return receiverAddress;
    }

    public String getDepositum() {
        return depositum;
    }

    public String getDescription() {
        return description;
    }

    public String getCompanyName() {
        return companyName;
    }

    public double getFare() {
        return fare;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public String getReceiveOrderTime() {
        return receiveOrderTime;
    }

    public String getCourierPhone() {
        return courierPhone;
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
