/*
 * Holds process-wide static state and string constants, with no logic of its own. Any code can
 * read and write the mutable fields, and the activities here append token to each request body.
 */
package com.zaldario.user;

public class Global {


    public static String apiUrl;
    public static String urlHost;
    /**
     * Starts empty rather than null, so concatenating it into a request body yields an empty value
     * before any assignment.
     */
    public static String token = "";
    public static String mobile = "";
    public static String location = "顺德";
    public static String longitude = "113.256626";
    public static String latitude = "22.842358";
    public static String umDeviceId;


    public static final String POST_PARAMETER = "parameter";
    public static final String RESPONSE_STATE_SUCCESS = "success";
    public static final String RESPONSE_STATE_NOLOGIN = "nologin";
    public static final String RESPONSE_STATE_NOADDRESS = "noaddress";
    public static final String RESPONSE_STATE = "state";
    public static final String RESPONSE_MESSAGE = "message";
    public static final String RESPONSE_STATE_error = "error";


    public static final String SHARED_PREFERENCES_MOBILE = "mobile";
    public static final String SHARED_PREFERENCES_USERINFO = "userinfo";
    public static final String SHARED_PREFERENCES_TOKEN = "token";


}
