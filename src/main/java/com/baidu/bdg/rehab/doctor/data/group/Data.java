/*
 * Maps a group's JSON: ids and names of group, hospital and department, a picture, an admin
 * passport id and a list of Doctor entries. Keys without a matching field are not dropped but
 * collected by the any-setter into additionalProperties, and the any-getter writes them back as
 * top-level keys, so unknown data survives a read-then-write. @JsonPropertyOrder fixes the order
 * of known keys on output.
 */
package com.baidu.bdg.rehab.doctor.data.group;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonPropertyOrder({
        "group_id",
        "hospital_id",
        "department_id",
        "group_name",
        "hospital_name",
        "department_name",
        "pic",
        "admin_passport_id",
        "doctor"
})
public class Data {

    @JsonProperty("group_id")
    public String groupId;
    @JsonProperty("hospital_id")
    public String hospitalId;
    @JsonProperty("department_id")
    public String departmentId;
    @JsonProperty("group_name")
    public String groupName;
    @JsonProperty("hospital_name")
    public String hospitalName;
    @JsonProperty("department_name")
    public String departmentName;
    @JsonProperty("pic")
    public String pic;
    @JsonProperty("admin_passport_id")
    public String adminPassportId;
    // Starts empty, so a missing "doctor" key gives an empty list.
    @JsonProperty("doctor")
    public List<Doctor> doctor = new ArrayList<>();
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<>();

    /**
     * @return The additionalProperties
     */
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // A repeated unknown key overwrites the earlier value, as HashMap.put does.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

}
