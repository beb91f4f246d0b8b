/*
 * Holds process-wide static state shared by the activities: server addresses, the session token
 * and phone number (empty until set), a default city and coordinates, and the device ID. Also
 * holds constant names for request parameters, reply states and SharedPreferences keys.
 */
package com.melveren.user;

public class Global {
    public static String apiUrl;
    public static String urlHost;
    /**
     * Appended as token= to the requests these activities post.
     */
    public static String token="";      //用户token
    public static String mobile="";     //用户手机号
    public static String location="顺德";   //当前城市
    public static String latitude="22.842358";
    public static String longitude="113.256626";
    public static String umDeviceId;     //移动设备ID

    public static final String POST_PARAMETER="parameter";
    public static final String RESPONSE_STATE="state";
    public static final String RESPONSE_MESSAGE="message";
    public static final String RESPONSE_STATE_SUCCESS="success";
    public static final String RESPONSE_STATE_error="error";
    public static final String RESPONSE_STATE_NOLOGIN="nologin";
    public static final String RESPONSE_STATE_NOADDRESS="noaddress";
    public static final String SHARED_PREFERENCES_TOKEN="token";
    public static final String SHARED_PREFERENCES_MOBILE="mobile";
    public static final String SHARED_PREFERENCES_USERINFO="userinfo";
}
