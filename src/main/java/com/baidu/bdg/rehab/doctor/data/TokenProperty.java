/*
 * Maps a token response whose "data" object holds a token string and an id.
 */
package com.baidu.bdg.rehab.doctor.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TokenProperty extends ErrorInfo {

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Data {
        @JsonProperty("token")
        public String token;
        @JsonProperty("id")
        public String id;


        public Data() {
            token = "";
            id = "";
        }
    }


    /**
     * No constructor creates this, so it stays null unless the JSON supplies "data".
     */
    @JsonProperty("data")
    public Data data;

}
