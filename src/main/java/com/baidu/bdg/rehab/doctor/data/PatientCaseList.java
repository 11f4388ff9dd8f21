/*
 * Maps a list of a patient's medical cases. Each case carries ids, creator, creation time, picture
 * URLs and a list of items. Each item has a name, a type and a value whose JSON shape depends on
 * the type. getConent turns one item's value into display text.
 */
package com.baidu.bdg.rehab.doctor.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PatientCaseList extends ErrorInfo {
    @JsonProperty("data")
    public ArrayList<PatientCase> data;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PatientCase {
        @JsonProperty("did")
        public String did;
        @JsonProperty("medical_case_id")
        public String medicalCaseId;
        @JsonProperty("pid")
        public String pid;
        @JsonProperty("conn_id")
        public String connId;
        @JsonProperty("type")
        public String type;
        @JsonProperty("creater")
        public String creater;
        @JsonProperty("create_at")
        public String createAt;
        @JsonProperty("items")
        public ArrayList<Item> items;
        /**
         * The JSON key pic_url is stored under the name images.
         */
        @JsonProperty("pic_url")
        public ArrayList<String> images;

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Item {
            @JsonProperty("medical_case_item_id")
            public String medicalCaseItemId;
            @JsonProperty("field_name")
            public String fieldName;
            @JsonProperty("field_type")
            public String fieldType;
            /**
             * Declared as Object because its shape depends on fieldType: a list of maps for type
             * "3", otherwise a string.
             */
            @JsonProperty("field_value")
            public Object fieldValue;

            public String getConent() {
                String ret;
                // Type "3" renders each nested entry as "name:value" on its own line. For example,
                // entries Pain/3 and Swelling/no give "Pain:3\nSwelling:no\n".
                if (fieldType.equals("3")) {
                    StringBuffer stringBuffer = new StringBuffer();
                    ArrayList<HashMap<String, Object>> arrayList = (ArrayList<HashMap<String, Object>>) fieldValue;
                    for (int i = 0; i < arrayList.size(); i++) {
                        HashMap<String, Object> hashMap = arrayList.get(i);
                        stringBuffer.append(hashMap.get("field_name") + ":" + hashMap.get("field_value") + "\n");
                    }
                    ret = stringBuffer.toString();
                } else if (fieldValue == null) {
                    ret = "";
                } else if (fieldValue.equals("null")) {
                    ret = "";
                } else {
                    ret = (String) fieldValue;
                }
                return ret;
            }
        }
    }
}
