/*
 * Maps the doctor-profile response, where data holds the doctor's identity, hospital, department,
 * title, status fields and sub-doctors, all as strings except the sub-doctor list. data stays null
 * when the JSON has no data field.
 */
package com.baidu.bdg.rehab.doctor.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * 医生信息接口类
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NDocterInfo extends ErrorInfo {
    @JsonProperty("data")
    public DocterInfo data;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DocterInfo {
        @JsonProperty("did")
        public String did;
        @JsonProperty("passport_id")
        public String passportId;
        @JsonProperty("head_pic")
        public String headPic;
        @JsonProperty("name")
        public String name;
        @JsonProperty("patient_count")
        public String patientCount;
        @JsonProperty("department_name")
        public String departmentName;
        @JsonProperty("hospital_id")
        public String hospitalId;
        @JsonProperty("hospital_name")
        public String hospitalName;
        @JsonProperty("title_id")
        public String titleId;
        @JsonProperty("title_name")
        public String titleName;
        @JsonProperty("qr_url")
        public String qrUrl;
        @JsonProperty("skill")
        public String skill;
        @JsonProperty("medical_case_count")
        public String medicalCaseCount;
        @JsonProperty("certify_status")
        public String certifyStatus;
        @JsonProperty("baike_status")
        public String baikeStatus;
        @JsonProperty("department_id")
        public String departmentId;
        @JsonProperty("parent_id")
        public String parentId;
        /**
         * Element type is Object, so sub-doctor entries keep whatever raw form Jackson gives them.
         */
        @JsonProperty("sub_doctor")
        public ArrayList<Object> subDoctor;

        /**
         * True only when name, hospitalId, departmentId and titleId are all non-empty. For
         * example, a profile with a name, hospital and department but titleId "" gives false.
         * Returns a boxed Boolean.
         */
        public Boolean isFinishUserInfo() {
            return name.length() != 0 && hospitalId.length() != 0 && departmentId.length() != 0 && titleId.length() != 0;
        }
    }
}
