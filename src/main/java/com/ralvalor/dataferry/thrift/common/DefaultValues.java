/*
 * Shared constants: the server-mode codes the pool factories switch on, and the expected echo
 * reply.
 */
package com.ralvalor.dataferry.thrift.common;

public class DefaultValues {

    //项目常量类
    /**
     * server mode
     */
    public static int SERVER_MODE_THREAD_POOL=1;
    public static int SERVER_MODE_NONBLOCK=2;
    public static  int SERVER_MODE_THREADEDSELECTOR=3;
    public static String resOk = "OK";
}
