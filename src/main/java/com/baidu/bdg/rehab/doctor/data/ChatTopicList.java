/*
 * Maps a consultation response whose "data" holds a remaining-topic count, a list of topics and
 * information about the group. Each topic has an id, creation and end times, text, images and
 * reply counts. Each image is a pair of original and thumbnail URLs. Counts and times are kept as
 * the strings received, and every nested class ignores unknown keys. Fields that are absent stay
 * null.
 */
package com.baidu.bdg.rehab.doctor.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ChatTopicList extends ErrorInfo {

    @JsonProperty("data")
    public ChatTopicData data;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ChatTopicData {
        /**
         * Kept as a string; callers that need a number must parse it.
         */
        @JsonProperty("restTopicCount")
        public String restTopicCount;

        @JsonProperty("list")
        public ArrayList<TopicInfo> list;

        /**
         * The "group" object is mapped onto DoctorInfo.
         */
        @JsonProperty("group")
        public DoctorInfo group;
    }
    
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ImageInfo {
        @JsonProperty("origin")
        public String origin;

        @JsonProperty("thumb")
        public String thumb;
    }
    
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TopicInfo {
        
        @JsonProperty("id")
        public String id;

        @JsonProperty("createTime")
        public String createTime;

        @JsonProperty("consultContent")
        public String consultContent;
        
        /**
         * Each entry pairs an original image with its thumbnail.
         */
        @JsonProperty("consultImgs")
        public ArrayList<ImageInfo> consultImgs;

        @JsonProperty("repliesLength")
        public String repliesLength;

        /**
         * A string like the other counts, so arithmetic needs parsing first.
         */
        @JsonProperty("unReadRepliesLength")
        public String unReadRepliesLength;

        @JsonProperty("endTime")
        public String endTime;  
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DoctorInfo {
        @JsonProperty("groupId")
        public String groupId;

        @JsonProperty("groupName")
        public String groupName;

        @JsonProperty("groupDepart")
        public String groupDepart;

        @JsonProperty("groupHospital")
        public String groupHospital;
    }

}
