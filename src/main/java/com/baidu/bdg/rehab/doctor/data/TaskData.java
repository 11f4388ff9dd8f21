/*
 * Maps a task response whose "data" object carries two lists: task types from "task_type_list" and
 * patients from "list".
 */
package com.baidu.bdg.rehab.doctor.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskData extends ErrorInfo {


    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TaskValue {
        @JsonProperty("task_type_list")
        public ArrayList<TaskType> taskTypeList;

        @JsonProperty("list")
        public ArrayList<PatientProperty> patientList;

        /**
         * Both lists start empty, so a missing key yields an empty list instead of null.
         */
        public TaskValue() {
            taskTypeList = new ArrayList<TaskType>();
            patientList = new ArrayList<PatientProperty>();
        }
    }

    @JsonProperty("data")
    public TaskValue data;

    /**
     * Pre-built so data is not null right after construction.
     */
    public TaskData() {
        data = new TaskValue();
    }
}
