package com.sellerio.entity;

/**
 * A user as the server sends it (getUserInfo's data, getBoxById's userList). Gson fills the
 * fields by their JSON keys.
 */
public class User {

    private String phone;
    private String userName;
    /** A path under VolleyUtil.imgURL, or "" / "0" when the user has no avatar. */
    private String headPhoto;
    /** 0 male, 1 female. */
    private int sexType;
    /** 0 ordinary member of the box, 1 its administrator. */
    private int boxPermission;
    /** The bound box's id, "" when none. */
    private String boxId;

    public User() {
    }

    public String getPhone() {
        return phone;
    }

    public String getUserName() {
        return userName;
    }

    public String getHeadPhoto() {
        return headPhoto;
    }

    public int getSexType() {
        return sexType;
    }

    public int getBoxPermission() {
        return boxPermission;
    }

    public String getBoxId() {
        return boxId;
    }
}
