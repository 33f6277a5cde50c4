package com.sellerio.entity;

/**
 * A kind of fault the user can report, as getGuaranteeType.app sends each element of its data
 * array. Gson fills the fields by their JSON keys.
 */
public class GuaranteeType {

    /** The type's number; FaultDescriptionActivity sends it back as the report's "type". */
    private int guaranteeType;
    /** The type's name shown in the list, e.g. "箱门无法打开". */
    private String guaranteeName;

    public GuaranteeType() {
    }

    public int getGuaranteeType() {
        return guaranteeType;
    }

    public String getGuaranteeName() {
        return guaranteeName;
    }
}
