/*
 * Shared integer codes for gender and user role, plus intent action strings.
 */
package com.sellerio.util;

public class Constant {

    /* 性别 0男 1女 */
    public static final int GENDER_MALE = 0;
    /**
     * Gender is coded as 0 for male and 1 for female. The role constants follow the same 0/1
     * pattern, with 0 for an ordinary user and 1 for an admin.
     */
    public static final int GENDER_FEMALE = 1;

    /* 权限 0普通用户 1管理员 */
    public static final int BOX_COMMON_USER = 0;
    public static final int BOX_ADMIN_USER = 1;

    /**
     * Action strings must match exactly wherever intents using them are sent or filtered.
     */
    public static final String ACTION_PALY = "com.sample.service.ACTION_PALY";
    public static final String ACTION_PAUSE = "com.sample.service.ACTION_PAUSE";
    public static final String ACTION_MYSERVICE = "com.sample.service.ACTION_MYSERVICE";

}
