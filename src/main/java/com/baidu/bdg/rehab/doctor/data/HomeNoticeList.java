/*
 * Response whose data is a list of loosely typed key/value maps. The list stays null when the
 * field is absent.
 */
package com.baidu.bdg.rehab.doctor.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeNoticeList extends ErrorInfo{

    @JsonProperty("data")
    public ArrayList<HashMap<String, Object>> data;
}
