/*
 * Base shape of server responses: errno as error, msg as errorMessage and a raw data value, with
 * unknown JSON fields ignored.
 */
package com.baidu.bdg.rehab.doctor.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorInfo {
    @JsonProperty("errno")
    public int error;
    @JsonProperty("msg")
    public String errorMessage;
    @JsonProperty("data")
    public Object data;
    /**
     * Empty body; it does nothing here.
     */
    public void onCreate(String data) {

    }
}
