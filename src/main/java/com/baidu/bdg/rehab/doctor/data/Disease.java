/*
 * Maps a disease-list response: data is a list of entries with id, disease name, type, type name
 * and surgery text. Unknown JSON fields are ignored.
 */
package com.baidu.bdg.rehab.doctor.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Disease extends ErrorInfo {
    @JsonProperty("data")
    public ArrayList<DiseaseItem> diseaseList = new ArrayList<DiseaseItem>();

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DiseaseItem {
        @JsonProperty("id")
        public String id = "";
        @JsonProperty("disease")
        public String disease ="";
        @JsonProperty("type")
        public String type ="";
        /**
         * Unlike its sibling fields, this one has no "" default, so it is null when the JSON omits
         * type_name.
         */
        @JsonProperty("type_name")
        public String typeName;
        @JsonProperty("surgery")
        public String surgery ="";
    }
}
