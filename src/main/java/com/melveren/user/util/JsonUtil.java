/*
 * Wraps fastjson to turn JSON text into maps and lists and to turn objects back into JSON. It also
 * has a hand parser for map-like text of the form {k=v, ...}.
 */
package com.melveren.user.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * json工具类
 *
 */
public class JsonUtil {
    
    //json转map
    public static Map<String, Object> Json2Map(String data) {
        try
        {
        return JSON.parseObject(data, Map.class);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // Parse failures are swallowed and yield an empty map. GetMapList does the same with
            // an empty list, while getList lets exceptions through.
            return new HashMap<String, Object>();
        }
    }

    public static String obj2JsonString(Object data) {
        return JSON.toJSONString(data);
    }


    //json转list
    public static List<Map<String, Object>> GetMapList(String data) {
        try
        {
            return JSON.parseObject(data, new TypeReference<List<Map<String, Object>>>() {
            });
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return new ArrayList<Map<String, Object>>();
        }
    }


    public  static List<String> getList(String data) {

        return JSON.parseObject(data, new TypeReference<List<String>>() {
        });
    }

    public static Map<String, String> string2Map(String str){

        // str must be non-null. Braces and every space are stripped and commas become &, so "{a=1,
        // b=x=y}" becomes "a=1&b=x=y".
        str=str.replaceAll("\\{|\\}","").replaceAll(" ","").replaceAll(",","&");
        if(str==null || "".equals(str.trim())){
            return null;
        }
        String[] params=str.split("&");
        if(params==null||params.length==0){
            return null;
        }
        Map<String,String> rel=new HashMap<String, String>(params.length);
        for(String prg:params){
            if(prg==null||"".equals(prg.trim())){
                continue;
            }
            int index=prg.indexOf("=");
            if(-1!=index){
                // Splits at the first '=', giving b -> "x=y". Pieces without '=' are skipped, and
                // a repeated key keeps its last value.
                rel.put(prg.substring(0, index), prg.substring(index+1));
            }
        }
        return rel;

    }



}
