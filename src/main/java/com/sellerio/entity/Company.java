package com.sellerio.entity;

/**
 * An express company (an item of getNearbyCompanys.app's companyList). Gson fills the fields by
 * their JSON keys.
 */
public class Company {
    private int companyId;
    private String companyName;
    /** The first-weight price in yuan. */
    private double firstWeightPrice;
    /** The additional-weight price in yuan. */
    private double leftWeightPrice;
    /** The logo, a path under VolleyUtil.imgURL. */
    private String logo;
    /** Chosen in the list; the screen's own flag, not from the server. */
    private transient boolean itemSelected;

    public int getCompanyId() {
        return companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public double getFirstWeightPrice() {
        return firstWeightPrice;
    }

    public double getLeftWeightPrice() {
        return leftWeightPrice;
    }

    public String getLogo() {
        return logo;
    }

    public boolean isItemSelected() {
        return itemSelected;
    }

    public void setItemSelected(boolean itemSelected) {
        this.itemSelected = itemSelected;
    }
}
