/*
 * Static int status codes: 0 for success and -1 for no file.
 */
package com.wellarel.entity;

public class Error {

    public static  int WIFIAPP_RET_OK = 0;
    public static  int WIFIAPP_RET_NOFILE = -1;

}
