/*
 * Maps a doctor-group response whose data splits groups into an admin list and a plain group list.
 * Both lists start empty.
 */
package com.baidu.bdg.rehab.doctor.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DoctorGroup extends ErrorInfo {
    @JsonProperty("data")
    public GroupData data = new GroupData();

    public static class GroupData {
        @JsonProperty("admin")
        public ArrayList<GroupItem> adminList = new ArrayList<GroupItem>();
        @JsonProperty("group")
        public ArrayList<GroupItem> group = new ArrayList<GroupItem>();

        /**
         * Builds a new list each call with admin groups first, then the others. Changing the
         * result does not touch adminList or group.
         */
        public ArrayList<GroupItem> getAllGroup() {
            ArrayList<GroupItem> all = new ArrayList<GroupItem>();
            all.addAll(adminList);
            all.addAll(group);
            return all;
        }
    }
}
