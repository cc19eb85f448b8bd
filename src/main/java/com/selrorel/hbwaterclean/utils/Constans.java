/*
 * Key names under which PersonInfoUtils saves user details through SharedPreferencesUtils.
 */
package com.selrorel.hbwaterclean.utils;

public class Constans {
    public  static final String CID = "cid";
    public  static final String RemmberCheck = "RemmberCheck";
    public  static final String UserPhone = "userphone";
    public  static final String UserPwd = "userpwd";
    /**
     * USERAddress and ImageName are not final, so other code can reassign these keys.
     */
    public  static String USERAddress = "userAddr";
    public  static final String USERSIGN = "sign";
    public  static final String USERSEX = "sex";
    public  static final String USERNAME = "username";
    public  static final String USERCODE = "usercode";
    public  static final String USERTOKEN = "token";
    public  static String ImageName = "imagename";
    public  static final String CRYSTAL="CRYSTAL";///用户晶体
}
