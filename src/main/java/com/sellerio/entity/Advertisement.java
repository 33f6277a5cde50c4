package com.sellerio.entity;

/**
 * One item of getAdvertisementList's data.advertisementList. Gson fills the fields by their JSON
 * keys.
 */
public class Advertisement {

    private int advertisementId;
    private String title;
    /** The banner slot, 1 to 8. */
    private int position;
    /** The banner picture, a path under VolleyUtil.imgURL. */
    private String thumbnail;
    /** The text the advertisement page shows. */
    private String content;

    public Advertisement() {
    }

    public int getAdvertisementId() {
        return advertisementId;
    }

    public String getTitle() {
        return title;
    }

    public int getPosition() {
        return position;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getContent() {
        return content;
    }
}
