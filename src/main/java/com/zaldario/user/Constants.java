/*
 * Message codes that the request handlers switch on in msg.what. The handlers here act on SUCCESS
 * and FAIL, and send any other code to default.
 */
package com.zaldario.user;

public class Constants {

    public static final int SUCCESS = 1;       //返回成功
    public static final int FAIL = 2;       //返回失败
    public static final int NEEDVCODE = 3;       //需要验证码
    public static final int UnLogin = 4;       //未登录
    public static final int NEEDBINDADDRESS = 5;       //需要绑定地址
    public static final int ERROR = 6;       //返回错误

}
