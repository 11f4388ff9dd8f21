/*
 * Maps the reply to a remind request, where "data" holds success and fail lists of task id and
 * mobile pairs; constructors pre-fill values so an absent key leaves an empty list or string.
 */
package com.baidu.bdg.rehab.doctor.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * 提醒返回的结果
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RemindResult extends ErrorInfo {

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ResultItem {
        @JsonProperty("task_id")
        public String taskId;

        @JsonProperty("mobile")
        public String mobile;

        public ResultItem() {
            taskId = "";
            mobile = "";
        }
    }

    /**
     * Splits results by outcome; each list starts empty, so a reply without a "fail" key still
     * gives an iterable fail list.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Result {
        @JsonProperty("success")
        public ArrayList<ResultItem> success;

        @JsonProperty("fail")
        public ArrayList<ResultItem> fail;

        public Result() {
            success = new ArrayList<ResultItem>();
            fail = new ArrayList<ResultItem>();
        }
    }


    @JsonProperty("data")
    public Result data;


    public RemindResult() {
        data = new Result();
    }
}
