/*
 * Maps one task type from "type_id" and "task_type", adding a local selected flag and showing the
 * type text through toString.
 */
package com.baidu.bdg.rehab.doctor.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskType {
    @JsonProperty("type_id")
    public int taskId;

    @JsonProperty("task_type")
    public String taskType;

    public boolean selected;

    public TaskType() {
        taskId = 0;
        taskType = "";
        selected = false;
    }

    /**
     * Returns only the type text, "" by default.
     */
    @Override
    public String toString() {
        return taskType;
    }
}
