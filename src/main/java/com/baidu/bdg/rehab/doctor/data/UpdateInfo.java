/*
 * Maps an update check response whose "data" carries need_update and force flags, version, size,
 * download address and description lines, all as strings.
 */
package com.baidu.bdg.rehab.doctor.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateInfo extends ErrorInfo {

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UpdateInfoDetail {
        @JsonProperty("need_update")
        public String needUpdate;

        @JsonProperty("version")
        public String version;

        @JsonProperty("size")
        public String size;

        @JsonProperty("url")
        public String url;

        /**
         * need_update and force stay strings as sent; any true or false reading is left to
         * callers.
         */
        @JsonProperty("force")
        public String force;

        @JsonProperty("desc")
        public String[] desc;
    }

    @JsonProperty("data")
    public UpdateInfoDetail data;


    /**
     * Leaves data null until Jackson fills it.
     */
    public UpdateInfo() {

    }


}
