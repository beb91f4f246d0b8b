// Stand-in for the QR library's CodeUtils: the keys and values of the scan result Bundle.
package com.uuzuche.lib_zxing.activity;

public class CodeUtils {
    public static final String RESULT_TYPE = "result_type";
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_FAILED = 2;
    public static final String RESULT_STRING = "result_string";
}
