/*
 * Holds a version string and numeric result codes; pool validation treats an echo as healthy only
 * with code ECHO_SUCCESS and value "OK".
 */
package com.ralvalor.dataferry.thrift.common;

public class ReturnValues {

    public static final String VERSION = "1.0.0";
    public static final int ECHO_SUCCESS = 200;

    //系统级返回值
    public static int SUCCESS = 10200;
    public static int SUC_PARTIAL = 10201; // 部分成功
    //RPC错误
    public static int SERVER_UNWORKING = 10550;
    public static int NO_CONTENT = 10551;
    public static int PARAMETER_ERROR = 10552;
    public static int INNER_ERROR = 10553;
}
