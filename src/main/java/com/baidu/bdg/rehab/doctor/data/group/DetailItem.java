/*
 * Maps one entry with an id, doctor and patient passport ids, disease, date, half_day and patient
 * name and picture. Unknown keys go into additionalProperties through the any-setter and come back
 * out through the any-getter, while NON_NULL leaves unset known fields out when writing.
 */
package com.baidu.bdg.rehab.doctor.data.group;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "id",
        "doctor_passport_id",
        "patient_passport_id",
        "disease",
        "date",
        "half_day",
        "patient_name",
        "patient_pic"
})
public class DetailItem {

    @JsonProperty("id")
    public String id;
    @JsonProperty("doctor_passport_id")
    public String doctorPassportId;
    @JsonProperty("patient_passport_id")
    public String patientPassportId;
    @JsonProperty("disease")
    public String disease;
    @JsonProperty("date")
    public String date;
    // half_day is kept as the raw string; its values are not checked here.
    @JsonProperty("half_day")
    public String halfDay;
    @JsonProperty("patient_name")
    public String patientName;
    @JsonProperty("patient_pic")
    public String patientPic;
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<>();

    /**
     * @return The additionalProperties
     */
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // A repeated key replaces the earlier value.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

}
