/*
 * Maps a response whose "data" holds "transId" and "overTime" strings; data stays null if absent.
 */
package com.baidu.bdg.rehab.doctor.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VerifyData extends ErrorInfo {
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MSGData {
        /**
         * The Java field name transID differs in case from the JSON key.
         */
        @JsonProperty("transId")
        public String transID;
        @JsonProperty("overTime")
        public String overTime;

    }

    @JsonProperty("data")
    public MSGData data;

}
