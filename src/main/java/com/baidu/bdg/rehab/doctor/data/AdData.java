/*
 * Maps a response whose "data" array holds ads, each with an id, title, picture URL and link.
 * Error fields come from ErrorInfo, and unknown JSON keys are ignored at both levels.
 */
package com.baidu.bdg.rehab.doctor.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AdData extends ErrorInfo {
    /**
     * Starts as an empty list, so a response without "data" leaves no ads rather than null.
     */
    @JsonProperty("data")
    public ArrayList<Ad> data = new ArrayList<Ad> ();

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Ad {
        @JsonProperty("id")
        public String id;

        @JsonProperty("title")
        public String title;

        @JsonProperty("pic_url")
        public String picUrl;

        @JsonProperty("link")
        public String link;
    }
}
