/*
 * Maps one group entry as returned by the server. Ids and pic default to "", while the three name
 * fields stay null when the JSON leaves them out.
 */
package com.baidu.bdg.rehab.doctor.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupItem {
    @JsonProperty("group_id")
    public String groupId = "";
    @JsonProperty("hospital_id")
    public String hospitalId = "";
    @JsonProperty("hospital_name")
    public String hospitalName;
    @JsonProperty("department_id")
    public String departmentId = "";
    @JsonProperty("department_name")
    public String departmentName;
    @JsonProperty("group_name")
    public String groupName;
    @JsonProperty("pic")
    public String pic = "";
}
