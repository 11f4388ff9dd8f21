/*
 * One patient as returned by the server: ids, name, birth date, age, mobile, sex, pinyin name,
 * disease and connection details, plus fields used for list display such as selection and index
 * flags. It implements Serializable, so instances can be written with Java serialization.
 */
package com.baidu.bdg.rehab.doctor.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PatientProperty implements Serializable {
    @JsonProperty("pid")
    public String pid;
    public String did;
    @JsonProperty("name")
    public String name;
    @JsonProperty("fpid")
    public String fpid;
    @JsonProperty("birth_date")
    public String birthDate;
    @JsonProperty("age")
    public String age = "";
    @JsonProperty("mobile")
    public String mobile = "";
    @JsonProperty("passport_id")
    public String passportId;
    @JsonProperty("hiid")
    public String hiId;
    public String description;
    /**
     * The JSON key conn_type is stored under the name isConned.
     */
    @JsonProperty("conn_type")
    public String isConned;
    @JsonProperty("sex")
    public String sex = "";
    @JsonProperty("head_pic")
    public String headPic;
    @JsonProperty("pinyin_name")
    public String pinYinName;
    @JsonProperty("disease")
    public String disease;
    @JsonProperty("conn_create_at")
    public String connCreateAt;
    public String count;
    /**
     * Starts as "" rather than null.
     */
    public String firstLetter = "";
    public boolean isSelected;
    public boolean haveNews;
    public boolean isIndex;
    public String time;

    /**
     * Only the value "2" maps to 女 (female). Any other value, including the default "", maps to 男
     * (male).
     */
    public String getSexString() {
        String ret;
        if (sex.equals("2")) {
            ret = "女";
        } else {
            ret = "男";
        }
        return ret;
    }
}
