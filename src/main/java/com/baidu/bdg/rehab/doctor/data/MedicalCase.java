/*
 * Maps a single medical-case response. data holds a case's ids, creator, creation time, picture
 * URLs and two lists of case items, and stays null when absent. The nested data class also
 * implements Parcelable, so a case can be flattened into a Parcel and rebuilt from one.
 * writeToParcel and the private Parcel constructor form a pair, and the CREATOR field is what the
 * platform uses to call that constructor.
 */
package com.baidu.bdg.rehab.doctor.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)

public class MedicalCase extends ErrorInfo {
    @JsonProperty("data")
    public MedicalCaseData data ;

    public static class MedicalCaseData implements Parcelable {
        @JsonProperty("medical_case_id")
        public String medicalCaseId;
        @JsonProperty("conn_id")
        public String connId;
        @JsonProperty("type")
        public String type;
        @JsonProperty("creater")
        public String creater;
        @JsonProperty("create_at")
        public String createAt;
        @JsonProperty("pid")
        public String pid;
        @JsonProperty("did")
        public String did;
        @JsonProperty("pic_url")
        public ArrayList<String> picUrl;
        @JsonProperty("items")
        public ArrayList<CaseItemData> items;
        @JsonProperty("user")
        public ArrayList<CaseItemData> user;

        /**
         * Required by the Parcelable contract: the platform finds this static field by name to
         * rebuild instances and arrays.
         */
        public static final Parcelable.Creator<MedicalCaseData> CREATOR = new Parcelable.Creator<MedicalCaseData>() {
            public MedicalCaseData createFromParcel(Parcel in) {
                return new MedicalCaseData(in);
            }

            public MedicalCaseData[] newArray(int size) {
                return new MedicalCaseData[size];
            }
        };

        /**
         * No-argument constructor that Jackson uses to instantiate the class before filling its
         * fields.
         */
        public MedicalCaseData() {

        }

        /**
         * Reads values in exactly the order writeToParcel writes them. Reordering, adding or
         * removing a field on only one side shifts every value after it.
         */
        private MedicalCaseData(Parcel in) {
            this.medicalCaseId = in.readString();
            this.connId = in.readString();
            this.type = in.readString();
            this.creater = in.readString();
            this.createAt = in.readString();
            this.pid = in.readString();
            this.did = in.readString();
            this.picUrl = in.readArrayList(String.class.getClassLoader());
            this.items = in.readArrayList(CaseItemData.class.getClassLoader());
            this.user = in.readArrayList(CaseItemData.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            // 0 means no special objects such as file descriptors are flagged in the contents.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.medicalCaseId);
            dest.writeString(this.connId);
            dest.writeString(this.type);
            dest.writeString(this.creater);
            dest.writeString(this.createAt);
            dest.writeString(this.pid);
            dest.writeString(this.did);
            // The three lists go last, written with writeList, to match the readArrayList calls in
            // the constructor.
            dest.writeList(this.picUrl);
            dest.writeList(this.items);
            dest.writeList(this.user);
        }
    }

}
