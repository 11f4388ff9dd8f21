/*
 * Response whose data is a flat list of patients; null when absent.
 */
package com.baidu.bdg.rehab.doctor.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class PatientMsgList extends ErrorInfo {
    @JsonProperty("data")
    public ArrayList<PatientProperty> data;
}
