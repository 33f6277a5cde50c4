package com.sellerio.entity;

/**
 * A box as getBoxById sends it in data.box: the two compartments' states and the box's address.
 * Gson fills the fields by their JSON keys.
 */
public class Box {

    /** Compartment state: 0 empty, 1 holds a parcel to collect, 2 holds a parcel waiting to be sent. */
    private int box1State;
    /** 1 while the compartment's door is open, else 0. */
    private int box1IsOpen;
    private int box2State;
    private int box2IsOpen;

    private String province;
    private String city;
    private String district;
    private String street;
    private String community;
    private String detail;
    private double longitude;
    private double latitude;

    public Box() {
    }

    public int getBox1State() {
        return box1State;
    }

    public int getBox1IsOpen() {
        return box1IsOpen;
    }

    public int getBox2State() {
        return box2State;
    }

    public int getBox2IsOpen() {
        return box2IsOpen;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getCommunity() {
        return community;
    }

    public String getDetail() {
        return detail;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }
}
