package com.sellerio.entity;

import java.util.List;

/**
 * The tracking service's answer (the whole JSON). Gson fills the fields by their JSON keys.
 */
public class ExpressAi {
    /** 0 when found; 1-5 index ExpressDetailActivity's error texts. */
    private int errCode;
    /** The waybill number. */
    private String order;
    /** The parcel's state, 0-7. */
    private int status;
    /** The steps, newest first. */
    private List<ExpressRecord> data;

    public int getErrCode() {
        return errCode;
    }

    public String getOrder() {
        return order;
    }

    public int getStatus() {
        return status;
    }

    public List<ExpressRecord> getData() {
        return data;
    }
}
