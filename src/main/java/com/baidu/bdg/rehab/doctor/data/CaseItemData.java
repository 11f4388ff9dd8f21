/*
 * One Jackson-mapped case-record field that can be passed in a Parcel. The shape of its value
 * depends on fieldType, and the reader and writer branch on the same type codes so that they stay
 * in step. The copy constructor rebuilds the strings and each row map so that the copy shares no
 * mutable list with the source.
 */
package com.baidu.bdg.rehab.doctor.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One field of a case record. fieldType "1" (date), "2" or "4" (sex) carries text and "3" carries a
 * list of maps. Any other type parcels no value.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CaseItemData implements Parcelable {

    @JsonProperty("medical_case_item_id")
    public String medicalCaseItemId = "";
    
    @JsonProperty("field_type")
    public String fieldType = "";
    
    @JsonProperty("field_name")
    public String fieldName = "";
    
    @JsonProperty("field_value")
    public Object fieldValue;
    
    public CaseItemData() {
    }
    
    /**
     * Reads in exactly the order writeToParcel writes. A type outside "1" to "4" reads no value,
     * so fieldValue stays null.
     */
    private CaseItemData(Parcel in) {
        medicalCaseItemId = in.readString();
        fieldType = in.readString();
        fieldName = in.readString();
        if(fieldType.equals("1") || fieldType.equals("2") || fieldType.equals("4")) {
            fieldValue = in.readString();
        } else if(fieldType.equals("3")) {
            // The class loader is passed to resolve the list elements while they are read.
            fieldValue = in.readArrayList(LinkedHashMap.class.getClassLoader());
        }        
    }
    
    /**
     * All three string fields of the source must be non-null, or new String throws. A value that
     * is neither a String nor an ArrayList leaves the copy's value null.
     */
    public CaseItemData(CaseItemData data) {
        this.medicalCaseItemId = new String(data.medicalCaseItemId);
        this.fieldType = new String(data.fieldType);
        this.fieldName = new String(data.fieldName);
        if(data.fieldValue != null) {
            if(data.fieldValue instanceof String) {
                this.fieldValue = new String((String)data.fieldValue);
            } else if(data.fieldValue instanceof ArrayList) {
                this.fieldValue = new ArrayList<HashMap<String,String>>();
                for(int i = 0; i < ((ArrayList<?>)data.fieldValue).size(); i++) {
                    // Each row must be a Map of strings or the cast fails. Every row becomes a
                    // fresh HashMap, so editing the copy leaves the source rows unchanged.
                    HashMap<String, String> valueMap = new HashMap<String, String>((Map<String, String>)((ArrayList<?>)data.fieldValue).get(i));
                    ((ArrayList<HashMap<String, String>>)this.fieldValue).add(valueMap);
                }
            }
        }
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(medicalCaseItemId);
        dest.writeString(fieldType);
        dest.writeString(fieldName);
        // Any value is written as its string form. For example, Integer 5 under type "1" comes
        // back as "5", and a null value comes back as "" rather than null.
        if(fieldType.equals("1") || fieldType.equals("2") || fieldType.equals("4")) {
            if(fieldValue != null) {
                dest.writeString(String.valueOf(fieldValue));
            }else {
                dest.writeString("");
            }
        } else if(fieldType.equals("3")) {
            // A table without rows is written as a null list, so the reader always finds a list
            // here (and reads it back as null).
            if(fieldValue instanceof ArrayList) {
                dest.writeList((ArrayList<?>) fieldValue);
            } else {
                dest.writeList(null);
            }
        }
        
    }    
    
    /**
     * Android uses this creator to rebuild items from a parcel through the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<CaseItemData> CREATOR = new Parcelable.Creator<CaseItemData>() {
        @Override
        public CaseItemData createFromParcel(Parcel in) {
            return new CaseItemData(in);
        }

        @Override
        public CaseItemData[] newArray(int size) {
            return new CaseItemData[size];
        }
    };

}
