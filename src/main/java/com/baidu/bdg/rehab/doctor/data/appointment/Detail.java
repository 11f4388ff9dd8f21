/*
 * Jackson binding; data stays null when the answer has none, and unknown fields are ignored.
 */
package com.baidu.bdg.rehab.doctor.data.appointment;

import com.baidu.bdg.rehab.doctor.data.ErrorInfo;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * Answer of referraldiary: the month's follow-up diary keyed by day (yyyyMMdd).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Detail extends ErrorInfo {
    /**
     * Each day key maps to one DetailData entry.
     */
    @JsonProperty("data")
    public Map<String, DetailData> data;
}
