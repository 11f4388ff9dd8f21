/*
 * Maps a response carrying one patient under "data"; the field stays null when that key is absent.
 */
package com.baidu.bdg.rehab.doctor.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AddPatient extends ErrorInfo {
    @JsonProperty("data")
    public PatientProperty data;
}
