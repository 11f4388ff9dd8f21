/*
 * Response whose data is a single patient record.
 */
package com.baidu.bdg.rehab.doctor.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ReltaData extends ErrorInfo {
    @JsonProperty("data")
    public PatientProperty data;
}
