package com.melveren.user;

/**
 * What values are used as Message.what codes in the response handlers.
 */
public class Constants {
    public static final int SUCCESS = 1; //成功
    public static final int FAIL = 2; //失败
    public static final int NEEDVCODE = 3; //需要验证码
    public static final int UnLogin = 4; //未登录 要登录
    public static final int NEEDBINDADDRESS = 5; //需要绑定默认地址
    public static final int ERROR = 6; //程序错误
}
