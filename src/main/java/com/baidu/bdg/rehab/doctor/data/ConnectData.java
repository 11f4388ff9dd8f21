/*
 * Maps a response whose "data" holds a patient, disease and surgery text, and a list of image
 * strings. Every field starts with a non-null default, so a missing key leaves an empty value
 * instead of null.
 */
package com.baidu.bdg.rehab.doctor.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ConnectData extends ErrorInfo {
	@JsonProperty("data")
	public Values data = new Values();

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Values {
		@JsonProperty("patient")
		public PatientProperty patient = new PatientProperty();

		@JsonProperty("disease")
		public String disease = "";

		@JsonProperty("surgery")
		public String surgery = "";

		@JsonProperty("image")
		public ArrayList<String> image = new ArrayList<String>();
	}
}
