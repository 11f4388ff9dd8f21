/*
 * Response type that adds a cookie string, which starts as "".
 */
package com.baidu.bdg.rehab.doctor.data;

public class LoginData extends ErrorInfo {

    public String cookie = "";
}
