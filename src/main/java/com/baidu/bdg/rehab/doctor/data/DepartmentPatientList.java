/*
 * Maps a server response whose data object has one entry per key. Each entry holds a patient list
 * and a loosely typed doctor map.
 */
package com.baidu.bdg.rehab.doctor.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DepartmentPatientList extends PatientList {
    @JsonProperty("data")
    public HashMap<String, DepartmentOnePatient> data = new HashMap<String, DepartmentOnePatient>();

    /**
     * One keyed entry: patients_list holds the patients, and doctor holds raw key/value pairs
     * without a fixed schema.
     */
    public static class DepartmentOnePatient {
        @JsonProperty("patients_list")
        public ArrayList<PatientProperty> patientsList = new ArrayList<PatientProperty>();
        @JsonProperty("doctor")
        public HashMap<String, Object> doctor = new HashMap<String, Object>();
    }
}
