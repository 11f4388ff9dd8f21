/*
 * Maps a topic detail response: "data" holds one Detail with the consultation text, image pairs
 * and times, plus a list of replies, each with an author, content, type and a voice object. Unlike
 * most response classes here, no constructors pre-fill anything, so any key absent from the JSON
 * leaves its field null, or 0 for the int id, and callers must check before use.
 */
package com.baidu.bdg.rehab.doctor.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * 话题详情
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TopicContent extends ErrorInfo {


    /**
     * Reads "avatarUrl" in camelCase, unlike the snake_case keys elsewhere.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RepliesAuthor {
        @JsonProperty("avatarUrl")
        public String avatarUrl;

        @JsonProperty("name")
        public String name;

        @JsonProperty("title")
        public String title;
    }

    /**
     * Pairs an origin image address with its thumb address.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ImageInfo {
        @JsonProperty("origin")
        public String origin;

        @JsonProperty("thumb")
        public String thumb;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Detail {
        @JsonProperty("id")
        public int id;

        @JsonProperty("consultImgs")
        public ArrayList<ImageInfo> consultImgs;

        @JsonProperty("consultContent")
        public String consultContent;

        @JsonProperty("createTime")
        public String createTime;

        @JsonProperty("endTime")
        public String endTime;

    }


    /**
     * length is kept as text exactly as sent; nothing here parses it.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class VoiceInfo {
        @JsonProperty("name")
        public String name;

        @JsonProperty("url")
        public String url;

        @JsonProperty("length")
        public String length;
    }

    /**
     * Keys "author" and "voice" map onto differently named fields.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RepliesItem {
        @JsonProperty("author")
        public RepliesAuthor repliesAuthor;

        @JsonProperty("createTime")
        public String createTime;

        @JsonProperty("content")
        public String content;

        @JsonProperty("type")
        public String type;

        @JsonProperty("voice")
        public VoiceInfo voiceInfo;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ContentData {
        @JsonProperty("detail")
        public Detail detail;

        @JsonProperty("replies")
        public ArrayList<RepliesItem> replies;
    }


    @JsonProperty("data")
    public ContentData data;

}
