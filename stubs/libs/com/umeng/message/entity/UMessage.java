// Stand-in for the push SDK's UMessage: the fields of one push message.
package com.umeng.message.entity;

public class UMessage {
    public String custom;
    public String title;
    public String text;
    public String ticker;
    public String display_type;
    public String after_open;
    public String url;
    public String activity;
    public int builder_id;
}
