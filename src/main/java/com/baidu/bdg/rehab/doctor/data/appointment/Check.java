/*
 * Jackson binding for a follow-up settings answer; unknown JSON fields are ignored at every level.
 */
package com.baidu.bdg.rehab.doctor.data.appointment;

import com.baidu.bdg.rehab.doctor.data.ErrorInfo;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;

/**
 * Answer of getreferraldetail: a week's follow-up settings, the number of follow-ups taken and
 * which half days are open.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Check extends ErrorInfo {
    /**
     * Stays null when the answer has no data object; error fields come from ErrorInfo.
     */
    @JsonProperty("data")
    public CheckData data;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CheckData {
        /**
         * Kept as the string the server sends, not parsed to a number here.
         */
        @JsonProperty("referral_total_count")
        public String totalCount;
        // Keyed by day (yyyyMMdd); starts empty, so a missing key never leaves it null.
        @JsonProperty("referral_list")
        public HashMap<String, Item> referralList = new HashMap<>();
    }

    /**
     * A day's two halves: 1 when open for follow-ups, 0 when not.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Item {
        /**
         * Missing am or pm keys bind as 0, the same as closed.
         */
        @JsonProperty("am")
        public int am;
        @JsonProperty("pm")
        public int pm;
    }
}
