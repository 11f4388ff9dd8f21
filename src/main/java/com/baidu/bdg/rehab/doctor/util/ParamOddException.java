/*
 * Checked exception with a fixed message, so callers of the throwing method must declare or catch
 * it.
 */
package com.baidu.bdg.rehab.doctor.util;

/**
 * Thrown by ActivityUtil.showActivity when the key/value parameters do not come in pairs.
 */
public class ParamOddException extends Exception {

    public ParamOddException() {
        super("params must be key/value pairs");
    }
}
