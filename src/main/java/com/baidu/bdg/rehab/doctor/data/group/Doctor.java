/*
 * Jackson model of one doctor-group member that keeps keys it does not know. The four named keys
 * bind to the public fields, which are written back in the @JsonPropertyOrder order. Every other
 * key goes through the any-setter into a map and comes back out through the any-getter, so
 * re-serializing keeps them.
 */
package com.baidu.bdg.rehab.doctor.data.group;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.Map;

/**
 * A member of a doctor group. is_admin stays the raw string, "1" for the group's admin and "0"
 * for the others.
 */
@JsonPropertyOrder({
        "doctor_name",
        "passport_id",
        "pic",
        "is_admin"
})
public class Doctor {

    @JsonProperty("doctor_name")
    public String doctorName;
    @JsonProperty("passport_id")
    public String passportId;
    @JsonProperty("pic")
    public String pic;
    @JsonProperty("is_admin")
    public String isAdmin;
    // @JsonIgnore stops the map from being written as a key of its own. Its entries are flattened
    // into the object by the any-getter instead.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<>();

    /**
     * @return The additionalProperties
     */
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        // Returns the live map, so changes a caller makes show up in the next serialization.
        return this.additionalProperties;
    }

    // Keys without a field are kept here and written back through the any-getter.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

}
