/*
 * Holds a user's name, avatar path, mobile and uid from JSON; Serializable because serializable
 * RemindList items hold one.
 */
package com.baidu.bdg.rehab.doctor.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class User implements Serializable {
    /**
     * patient name
     */
    @JsonProperty("name")
    public String name;

    /**
     * 用户头像显示路径
     */
    @JsonProperty("cover")
    public String cover;

    @JsonProperty("mobile")
    public String mobile;

    @JsonProperty("uid")
    public String uid;

    /**
     * name and cover are not set here and stay null when absent.
     */
    public User() {
        mobile = "";
        uid = "";
    }

}
