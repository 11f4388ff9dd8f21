/*
 * Maps a response whose data groups patient lists under string keys. It starts as an empty map.
 */
package com.baidu.bdg.rehab.doctor.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PatientList extends ErrorInfo {
    @JsonProperty("data")
    public HashMap<String, ArrayList<PatientProperty>> data = new HashMap<String, ArrayList<PatientProperty>>();
}
