/*
 * Jackson model of the group-info reply. The error fields come from ErrorInfo, the "data" object
 * binds to Data, and other keys are skipped.
 */
package com.baidu.bdg.rehab.doctor.data.group;

import com.baidu.bdg.rehab.doctor.data.ErrorInfo;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Answer of app_getdoctorgroupinfo: one doctor group with its members.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupDetail extends ErrorInfo {
    @JsonProperty("data")
    public Data data;
}
