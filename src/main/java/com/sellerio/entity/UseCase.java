package com.sellerio.entity;

/**
 * A how-to-use entry, as getHowToUse.app sends each element of its data array: its title and the
 * web page that explains it. Gson fills the fields by their JSON keys.
 */
public class UseCase {

    private String name;
    private String url;

    public UseCase() {
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
