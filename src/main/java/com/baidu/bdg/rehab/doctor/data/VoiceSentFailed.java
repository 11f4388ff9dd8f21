/*
 * Plain record extending DBObject with a topic id, creation time and file path, with no JSON
 * mapping.
 */
package com.baidu.bdg.rehab.doctor.data;

public class VoiceSentFailed  extends DBObject {
    public String topicid;
    public long createtime;
    public String filepath;

}
