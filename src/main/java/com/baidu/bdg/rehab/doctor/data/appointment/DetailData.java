/*
 * Jackson model for one diary day that binds the reply's "am" and "pm" arrays to DetailItem lists
 * and skips any other key. Callers can loop over both fields without a null check when a key is
 * absent.
 */
package com.baidu.bdg.rehab.doctor.data.appointment;

import com.baidu.bdg.rehab.doctor.data.group.DetailItem;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * One day of the follow-up diary: the patients booked in the morning and in the afternoon.
 * Both lists start empty, so a missing key never leaves one null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DetailData {
    @JsonProperty("am")
    public List<DetailItem> am = new ArrayList<>();
    @JsonProperty("pm")
    public List<DetailItem> pm = new ArrayList<>();
}
