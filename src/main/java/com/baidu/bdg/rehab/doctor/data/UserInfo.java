/*
 * Maps a doctor profile response: "data" gives doctor, department and hospital ids and names,
 * passport id, picture, a group id, status and the list of groups with names and admin flags. No
 * constructors set anything, so missing keys leave fields null, including data and groupList.
 */
package com.baidu.bdg.rehab.doctor.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserInfo extends ErrorInfo {

    /**
     * is_admin is kept as a string; this class does not interpret it.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class GroupItem {
        @JsonProperty("group_name")
        public String groupName;

        @JsonProperty("is_admin")
        public String isAdmin;

        @JsonProperty("id")
        public String id;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UserData {
        @JsonProperty("doctor_id")
        public String doctorId;

        @JsonProperty("doctor_name")
        public String doctorName;

        @JsonProperty("department_id")
        public String departmentId;

        @JsonProperty("department_name")
        public String departmentName;

        @JsonProperty("hospital_id")
        public String hospitalId;

        @JsonProperty("hospital_name")
        public String hospitalName;

        @JsonProperty("passport_id")
        public String passportId;

        @JsonProperty("pic")
        public String pic;

        /**
         * A single group id sits beside groupList; nothing here checks that it is one of the
         * listed ids.
         */
        @JsonProperty("group_id")
        public String groupId;

        @JsonProperty("user_status")
        public String userStatus;

        @JsonProperty("group_list")
        public ArrayList<GroupItem> groupList;

    }


    @JsonProperty("data")
    public UserData data;


}
