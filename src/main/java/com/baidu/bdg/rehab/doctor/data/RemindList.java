/*
 * Maps a reminder-list response whose "data" array becomes Items, each with ids, disease and
 * surgery text, alert time and the "patient" object as a User, while unknown keys are skipped.
 */
package com.baidu.bdg.rehab.doctor.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 提醒列表
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RemindList extends ErrorInfo {

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Item implements Serializable {
        @JsonProperty("id")
        public String id;

        @JsonProperty("group_id")
        public String groupId;

        @JsonProperty("disease")
        public String disease;

        @JsonProperty("surgery")
        public String surgery;

        @JsonProperty("alert_time")
        public String alertTime;

        @JsonProperty("patient")
        public User user;

        @JsonProperty("is_reminded")
        public String isReminded;

        public boolean isRemind;

        /**
         * Absent keys keep these defaults; isReminded is not set here and stays null when the
         * response omits it.
         */
        public Item() {
            id = "";
            groupId = "";
            disease = "";
            surgery = "";
            alertTime = "";
            user = new User();
            isRemind = false;
        }

        /**
         * Only id and groupId count, compared null-safely: items with id "7" and groupId "3" match
         * even when alertTime or patient differ.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Item item = (Item) o;

            return !(id != null ? !id.equals(item.id) : item.id != null) &&
                    !(groupId != null ? !groupId.equals(item.groupId) : item.groupId != null);

        }

        /**
         * Hashes the same two fields as equals; a default item with both fields "" hashes to
         * 31*0+0 = 0.
         */
        @Override
        public int hashCode() {
            int result = id != null ? id.hashCode() : 0;
            result = 31 * result + (groupId != null ? groupId.hashCode() : 0);
            return result;
        }
    }


    @JsonProperty("data")
    public ArrayList<Item> data;

    /**
     * Starts empty so callers can iterate even when the response lacks the "data" key.
     */
    public RemindList() {
        data = new ArrayList<Item>();
    }


}
