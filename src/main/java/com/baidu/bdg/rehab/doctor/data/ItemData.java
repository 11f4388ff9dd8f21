/*
 * Maps a response whose data is a list of id/name pairs, with unknown fields ignored. The list
 * starts empty.
 */
package com.baidu.bdg.rehab.doctor.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ItemData extends ErrorInfo {
    @JsonProperty("data")
    public ArrayList<Item> data = new ArrayList<Item>();

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Item {
        @JsonProperty("id")
        public String id;
        @JsonProperty("name")
        public String name;
    }
}
