package com.sellerio.entity;

/**
 * The fare and how it is made up (the data of getFareDetail.app). Gson fills the fields by their
 * JSON keys.
 */
public class FareDetail {
    /** The fare in yuan. */
    private double fare;
    /** The first-weight price in yuan. */
    private double firstWeightPrice;
    /** The additional-weight price in yuan. */
    private double leftWeightPrice;
    /** The weight in kg. */
    private double weight;

    public double getFare() {
        return fare;
    }

    public double getFirstWeightPrice() {
        return firstWeightPrice;
    }

    public double getLeftWeightPrice() {
        return leftWeightPrice;
    }

    public double getWeight() {
        return weight;
    }
}
