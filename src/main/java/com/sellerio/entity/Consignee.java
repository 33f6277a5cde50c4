package com.sellerio.entity;

/**
 * A saved recipient (an item of getConsignees.app's consigneeList). Gson fills the fields by their
 * JSON keys.
 */
public class Consignee {
    private int consigneeId;
    private String receiverName;
    private String receiverPhone;
    private String province;
    private String city;
    private String district;
    /** The street and number. */
    private String detail;
    /** The row shows its delete and edit buttons (edit mode); the screen's own flags, not from the server. */
    private transient boolean showDeleteBtn;
    private transient boolean showEditBtn;

    public int getConsigneeId() {
        return consigneeId;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public String getReceiverPhone() {
        return receiverPhone;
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

    public String getDetail() {
        return detail;
    }

    public boolean isShowDeleteBtn() {
        return showDeleteBtn;
    }

    public void setShowDeleteBtn(boolean showDeleteBtn) {
        this.showDeleteBtn = showDeleteBtn;
    }

    public boolean isShowEditBtn() {
        return showEditBtn;
    }

    public void setShowEditBtn(boolean showEditBtn) {
        this.showEditBtn = showEditBtn;
    }
}
