/*
 * Builds and queues the HTTP calls the doctor app makes to its backend, with one static method per
 * operation. Each request-building method starts from buildBasicParams, which always holds
 * plat=android. It adds query parameters for GET calls or multipart body fields for POST calls,
 * then joins Constant.DEPLOYMENT with an API path through getFullUrl. It wraps the URL, body,
 * listener and response class in a RequestWrapper and hands that to HTTPManager's queue. Results
 * reach the caller only through the NetworkCallbackListener or RequestCallBack it passes in, never
 * as return values. Several paths, such as /rd/api/app_medicalcase, /rd/api/app_patient and
 * /rd/api/app_dynamic, serve more than one operation, told apart only by HTTP method or by body
 * and query fields such as act, action or id.
 */
package com.baidu.bdg.rehab.doctor.network;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.bdg.rehab.doctor.data.AdData;
import com.baidu.bdg.rehab.doctor.data.AddPatient;
import com.baidu.bdg.rehab.doctor.data.CaseItemData;
import com.baidu.bdg.rehab.doctor.data.ChatTopicList;
import com.baidu.bdg.rehab.doctor.data.ConnectData;
import com.baidu.bdg.rehab.doctor.data.Constant;
import com.baidu.bdg.rehab.doctor.data.DepartmentPatientList;
import com.baidu.bdg.rehab.doctor.data.Disease;
import com.baidu.bdg.rehab.doctor.data.DoctorGroup;
import com.baidu.bdg.rehab.doctor.data.ErrorInfo;
import com.baidu.bdg.rehab.doctor.data.HomeNoticeList;
import com.baidu.bdg.rehab.doctor.data.ItemData;
import com.baidu.bdg.rehab.doctor.data.LoginData;
import com.baidu.bdg.rehab.doctor.data.MedicalCase;
import com.baidu.bdg.rehab.doctor.data.NDocterInfo;
import com.baidu.bdg.rehab.doctor.data.PatientCaseList;
import com.baidu.bdg.rehab.doctor.data.PatientList;
import com.baidu.bdg.rehab.doctor.data.PatientMsgList;
import com.baidu.bdg.rehab.doctor.data.ReltaData;
import com.baidu.bdg.rehab.doctor.data.RemindList;
import com.baidu.bdg.rehab.doctor.data.RemindResult;
import com.baidu.bdg.rehab.doctor.data.TaskData;
import com.baidu.bdg.rehab.doctor.data.TokenProperty;
import com.baidu.bdg.rehab.doctor.data.TopicContent;
import com.baidu.bdg.rehab.doctor.data.UpdateInfo;
import com.baidu.bdg.rehab.doctor.data.VerifyData;
import com.baidu.bdg.rehab.doctor.data.appointment.Check;
import com.baidu.bdg.rehab.doctor.data.appointment.Detail;
import com.baidu.bdg.rehab.doctor.data.group.GroupDetail;
import com.baidu.bdg.rehab.doctor.util.ImageCompressUtil;
import com.baidu.bdg.rehab.doctor.util.MethodUtils;
import com.baidu.bdg.rehab.doctor.util.Variables;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 接口定义和新增类
 *
 */
public class NetworkProvider {
    /**
     * Cap on pictures attached by createChatTopic. Paths past it are dropped without notice, so a
     * list of 12 paths sends only pic[0] through pic[8].
     */
    private static final int PIC_UPLOAD_MAX = 9;

    /**
     * 根据网络请求配置，返回所要请求的base url
     * @return base url
     */
    public static String getDeploymentUrl() {
        // This is the same base that getFullUrl puts in front of every API path, so links built
        // from it point at the same host as the queued requests.
        return Constant.DEPLOYMENT;
    }

    /**
     * 生成网络请求url的基本参数
     * @return 基本url参数
     */
    private static Map<String,String> buildBasicParams() {
        // A new map is built on each call, so a method can add its own query keys without them
        // showing up in any other request. Because plat is always put first, every query string
        // carries plat=android and the map is never empty.
        Map<String,String> params = new HashMap<String,String>();
        params.put("plat","android");
        return params;
    }

    /**
     * 罗列所有的url参数，拼接GET请求所使用的URL 。
     * @param params
     * @param fullUrl
     * @return
     */
    private static String getFullUrl(Map<String,String> params, String fullUrl) {
        // A null map leaves the URL as it is. Otherwise each key=value pair is appended as it
        // stands, with no escaping, in HashMap iteration order, which is not fixed.
        if (params != null) {
            StringBuilder sb = new StringBuilder(fullUrl);
            sb.append('?');
            for (Map.Entry<String, String> entry : params.entrySet()) {
                sb.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
            }
            // Removes the '&' left after the last pair. For {plat=android, id=5} the result is
            // base?plat=android&id=5, though the two pairs may come out swapped. An empty map
            // would remove the '?' instead, but buildBasicParams never returns one.
            sb.deleteCharAt(sb.length() - 1);
            fullUrl = sb.toString();
        }
        return fullUrl;
    }

    /**
     * 添加网络请求url参数和url
     * @param api 域名后面的资源定位路径
     * @param params url参数
     * @return 全路径
     */
    private static String getFullUrl(String api, Map<String, String> params) {
        // The arguments are in the opposite order from the overload above. This one takes the API
        // path first and prepends the deployment base, so "/util/api/login" with only the basic
        // params becomes DEPLOYMENT + "/util/api/login?plat=android".
        return getFullUrl(params, Constant.DEPLOYMENT + api);
    }

    /**
     * 添加网络请求
     * @param request
     * @param <T>
     */
    private static<T> void addToRequest(RequestWrapper<T> request){
        // Almost every request passes through here onto the shared HTTPManager instance. The
        // exceptions are downloadFile, which uses a separate download call, and
        // updateRecordDetail, which calls addToRequestQueue itself.
        HTTPManager.getInsHttpManager().addToRequestQueue(request);
    }

    /**
     * 用户登录
     * @param params 登录参数
     * @param mClass 返回数据类型
     * @param listener 回调
     */
    public static void login(Map<String,String> params,Class mClass, NetworkCallbackListener<LoginData> listener){
        // Login data travels only in the POST body; the query string carries just the basic plat
        // parameter.
        String apiString = "/util/api/login";
        Map<String,String> urlParams = buildBasicParams();
        String fullUrl = getFullUrl(apiString, urlParams);
        RequestParams postParams = new RequestParams();
        // Copies each caller entry into the body unchanged, so the field names and their values
        // are chosen entirely by the caller.
        Iterator<Map.Entry<String,String>> it = params.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String,String> entry = it.next();
            postParams.addBodyParameter(entry.getKey(), entry.getValue());
        }
        RequestWrapper request = new RequestWrapper<LoginData>(HttpRequest.HttpMethod.POST, fullUrl, postParams, listener, mClass);
        addToRequest(request);
    }

    /**
     * 聊天模块， 发送回复
     * @param listener
     * @param content
     * @param topicId
     * @param groupId
     * @param isVoice
     * @param voiceFilePath
     * @param voiceLenth
     * @param mClass
     */
    public static void sendReply(NetworkCallbackListener<ErrorInfo> listener,String content, String topicId,String groupId, boolean isVoice, String voiceFilePath, int voiceLenth,Class mClass){
        String apiString = "/doctor/api/addtopicreply";
        Map<String,String> urlParams = buildBasicParams();
        String fullUrl = getFullUrl(apiString, urlParams);
        RequestParams postParams = new RequestParams();
        postParams.addBodyParameter("topic_id", topicId);
        postParams.addBodyParameter("group_id", groupId);
        // type is "1" for a voice reply and "0" for text. The two branches below send different
        // fields, so a voice reply has no content field and a text reply has no file fields.
        postParams.addBodyParameter("type", isVoice ? "1" : "0");
        if (isVoice) {
            postParams.addBodyParameter("voice_file", new File(voiceFilePath));
            // Sends only the part after the last '/', so "/sdcard/rec/a.amr" gives "a.amr". When
            // there is no '/', lastIndexOf returns -1, the +1 makes it 0, and the whole path is
            // sent.
            postParams.addBodyParameter("voice_name", voiceFilePath.substring(voiceFilePath.lastIndexOf("/") + 1));
            postParams.addBodyParameter("voice_length", String.valueOf(voiceLenth));
        } else {
            postParams.addBodyParameter("content", content);
        }
        RequestWrapper request = new RequestWrapper<ErrorInfo>(HttpRequest.HttpMethod.POST, fullUrl, postParams, listener, mClass);
        addToRequest(request);
    }

    /**
     * 获取话题内容
     * @param listener
     * @param topicID
     * @param groupId
     * @param mClass
     */
    public static void getChatTopicContent(NetworkCallbackListener<TopicContent> listener,String topicID,String groupId,Class mClass){
        String apiString = "/doctor/api/gettopic";
        Map<String,String> urlParams = buildBasicParams();
        // Both identifiers go into the query string because this is a GET with no body.
        urlParams.put("topic_id",topicID);
        urlParams.put("group_id", groupId);
        String fullUrl = getFullUrl(apiString, urlParams);
        RequestWrapper request = new RequestWrapper<TopicContent>(HttpRequest.HttpMethod.GET, fullUrl, null, listener, mClass);
        addToRequest(request);
    }

    /**
     * 获取群组话题列表
     * @param listener
     * @param patientID
     * @param groupId
     * @param mClass
     */
    public static void getChatTopicList(NetworkCallbackListener<ChatTopicList> listener,String patientID,String groupId,Class mClass){
        String apiString = "/doctor/api/gettopics";
        Map<String,String> urlParams = buildBasicParams();
        // The patient and group ids narrow the topic list and are sent as query parameters.
        urlParams.put("patient_id",patientID);
        urlParams.put("group_id",groupId);
        String fullUrl = getFullUrl(apiString, urlParams);
        RequestWrapper request = new RequestWrapper<ChatTopicList>(HttpRequest.HttpMethod.GET, fullUrl, null, listener, mClass);
        addToRequest(request);
    }

    /**
     * 创建聊天室话题
     * @param listener
     * @param content 话题标题
     * @param patientID 病人ID
     * @param groupId 群组ID
     * @param filePaths 上传附件
     * @param mClass
     */
    public static void createChatTopic(NetworkCallbackListener<ErrorInfo> listener,String content,String patientID,String groupId,ArrayList<String> filePaths,Class mClass){
        String apiString = "/doctor/api/addtopic";
        Map<String,String> urlParams = buildBasicParams();
        String fullUrl = getFullUrl(apiString, urlParams);
        RequestParams postParams = new RequestParams();
        // The loop stops at the first of three limits: a null list (no pictures at all), the end
        // of the list, or PIC_UPLOAD_MAX. Keys count up from zero as pic[0], pic[1] and so on, and
        // come before the text fields in the body.
        for(int i = 0; filePaths != null  && i < filePaths.size()  && i < PIC_UPLOAD_MAX; i++){
            postParams.addBodyParameter("pic["+i+"]", new File(filePaths.get(i)));
        }
        postParams.addBodyParameter("title", content);
        postParams.addBodyParameter("patient_id", patientID);
        postParams.addBodyParameter("group_id",groupId);
        RequestWrapper request = new RequestWrapper<ErrorInfo>(HttpRequest.HttpMethod.POST, fullUrl, postParams, listener, mClass);
        addToRequest(request);
    }

    /**
     * 获取 协议页面 URL
     * @return
     */
    public static String getProtocolURL(){
        // Built from the same base as the API calls but returned as a plain string for display; no
        // request is queued.
        return Constant.DEPLOYMENT + "/static/rehab-desktop/webview/protocol.html";
    }

    /**
     * HTTP get Login info
     * @param listener
     * @param mClass
     */
    public static void getLoginInfo(NetworkCallbackListener<NDocterInfo> listener, Class mClass){
        Map<String,String> params = buildBasicParams();
        String apiString = "/rd/api/app_doctor";
        // Sends nothing beyond plat. The same app_doctor path is used with POST in
        // modifyDocterInfo to change the profile.
        String fullUrl = getFullUrl(apiString, params);
        RequestWrapper request = new RequestWrapper<NDocterInfo>(HttpRequest.HttpMethod.GET, fullUrl, null, listener, mClass);
        addToRequest(request);
    }

    /**
     * 获取首页通知列表
     * @param id 为null时不传
     * @param count 为0时不传
     */
    public static void getHomeNoticeList(String id,int count,NetworkCallbackListener<HomeNoticeList> listener){
        Map<String,String> params = buildBasicParams();
        // A null id and a zero count are left out of the query rather than sent empty or as 0. For
        // example, id=null with count=20 gives ?plat=android&count=20, and id="8" with count=0
        // gives only plat and id.
        if(id != null)
            params.put("id", id);
        if(count != 0)
            params.put("count", count + "");
        String apiString = "/rd/api/app_dynamic";
        String fullUrl = getFullUrl(apiString, params);
        RequestWrapper request = new RequestWrapper<HomeNoticeList>(HttpRequest.HttpMethod.GET, fullUrl, null, listener, HomeNoticeList.class);
        addToRequest(request);
    }

    /**
     * 修改首页回复提醒状态,删除首页回复提醒
     * @param ids 回复提醒的ID, 为null时不传
     * @param action 操作
     * @param listener
     */
    public static void editHomeNotice(String ids, String action,NetworkCallbackListener<ErrorInfo> listener){
        Map<String,String> params = buildBasicParams();
        String apiString = "/rd/api/app_dynamic";
        // Same path as getHomeNoticeList. Using POST with an act field makes it a change to
        // notices rather than a list request.
        String fullUrl = getFullUrl(apiString, params);
        RequestParams postParams = new RequestParams();
        // ids is optional and left out when null; act is always sent, even if the caller passes
        // null.
        if(ids != null)
            postParams.addBodyParameter("ids", ids);
        postParams.addBodyParameter("act", action);
        RequestWrapper request = new RequestWrapper<ErrorInfo>(HttpRequest.HttpMethod.POST, fullUrl, postParams, listener, ErrorInfo.class);
        addToRequest(request);
    }

    /**
     * 添加语音信息
     * @param pid
     * @param voiceContent
     * @param listener
     */
    public static void addVoiceNotice(String pid, String  voiceContent, NetworkCallbackListener<ErrorInfo> listener){
        Map<String,String> params = buildBasicParams();
        String apiString = "/rd/api/app_dynamic";
        String fullUrl = getFullUrl(apiString, params);
        RequestParams postParams = new RequestParams();
        postParams.addBodyParameter("pid", pid);
        postParams.addBodyParameter("voice_content", voiceContent);
        // The fixed act=add is what separates this from editHomeNotice, which posts to the same
        // path with a caller-chosen action.
        postParams.addBodyParameter("act","add");
        RequestWrapper request = new RequestWrapper<ErrorInfo>(HttpRequest.HttpMethod.POST, fullUrl, postParams, listener, ErrorInfo.class);
        addToRequest(request);
    }

    /**
     * 获取注册短信验证码， 找回密码验证码
     * @param listener
     * @param mClass
     * @param phoneNumber
     * @param type
     */
    public static void getVerifyCode(NetworkCallbackListener<VerifyData> listener,Class mClass, String phoneNumber, int type){
        Map<String,String> urlParams = buildBasicParams();
        // The phone number is sent under the key userId and the integer type as text under
        // codeType, so type 2 gives codeType=2. Which values mean registration and which mean
        // password recovery is up to the caller.
        urlParams.put("userId",phoneNumber);
        urlParams.put("codeType", String.valueOf(type));
        String apiString = "/util/api/sendsms";
        String fullUrl = getFullUrl(apiString,  urlParams);
        RequestWrapper request = new RequestWrapper<VerifyData>(HttpRequest.HttpMethod.GET, fullUrl, null, listener, mClass);
        addToRequest(request);
    }

    /**
     * 检测更新
     * @param listener
     * @param mClass
     * @param versionName
     */
    public static void checkUpdate(NetworkCallbackListener<UpdateInfo> listener,String versionName,Class mClass){
        Map<String,String> params = buildBasicParams();
        // os and business are fixed values; only version changes with the caller's versionName.
        params.put("os","android");
        params.put("version",versionName);
        params.put("business","doctor");
        String apiString = "/util/api/versioncheck";
        String fullUrl = getFullUrl(apiString,  params);
        RequestWrapper request = new RequestWrapper<UpdateInfo>(HttpRequest.HttpMethod.GET, fullUrl, null, listener, mClass);
        addToRequest(request);
    }

    /**
     * 获取我的群组，包括未审核群组
     * @param listener
     * @param mClass
     */
    public static void getDoctorGroupList(NetworkCallbackListener<DoctorGroup> listener,Class mClass){
        Map<String,String> params = buildBasicParams();
        String apiString = "/doctor/api/app_getdoctorgrouplist";
        String fullUrl = getFullUrl(apiString, params);
        RequestWrapper request = new RequestWrapper<DoctorGroup>(HttpRequest.HttpMethod.GET, fullUrl, null, listener, mClass);
        addToRequest(request);
    }

    /**
     * 群组详情
     * @param listener
     * @param mClass
     * @param groupId
     */
    public static void getDoctorGroupDetail(NetworkCallbackListener<GroupDetail> listener, Class mClass, String groupId){
        Map<String,String> params = buildBasicParams();
        // group_id goes both into the query string and, below, into a RequestParams body, while
        // the request is sent as GET.
        params.put("group_id",groupId);
        String apiString = "/doctor/api/app_getdoctorgroupinfo";
        String fullUrl = getFullUrl(apiString, params);
        RequestParams postParams = new RequestParams();
        postParams.addBodyParameter("group_id",groupId);
        RequestWrapper request = new RequestWrapper<GroupDetail>(HttpRequest.HttpMethod.GET, fullUrl, postParams, listener, mClass);
        addToRequest(request);
    }

    /**
     * 查询病人列表
     * @param listener
     * @param mClass
     * @param orderBy 排序
     */
    public static void getPatientList(NetworkCallbackListener<PatientList> listener, Class mClass,String orderBy){
        Map<String,String> params = buildBasicParams();
        // order_by is passed through as given; the server decides which values it accepts.
        params.put("order_by",orderBy);
        String apiString = "/rd/api/app_patient";
        String fullUrl = getFullUrl(apiString, params);
        RequestWrapper request = new RequestWrapper<PatientList>(HttpRequest.HttpMethod.GET, fullUrl, null, listener, mClass);
        addToRequest(request);
    }

    /**
     * 科室病人列表
     * @param listener
     * @param mClass
     * @param orderBy 排序
     */
    public static void getDepartmentPatientList(NetworkCallbackListener<DepartmentPatientList> listener, Class mClass, String orderBy){
        Map<String,String> params = buildBasicParams();
        params.put("order_by",orderBy);
        // Same path and query as getPatientList. Only the response class and the listener's type
        // differ, which decides how the reply is parsed.
        String apiString = "/rd/api/app_patient";
        String fullUrl = getFullUrl(apiString, params);
        RequestWrapper request = new RequestWrapper<DepartmentPatientList>(HttpRequest.HttpMethod.GET, fullUrl, null, listener, mClass);
        addToRequest(request);
    }

    /**
     * 获取预约日志
     * @param listener
     * @param mClass
     * @param date 日期
     */
    public static void getAppointmentDetail(NetworkCallbackListener<Detail> listener,Class mClass,String date){
        Map<String,String> params = buildBasicParams();
        String apiString = "/doctor/api/referraldiary";
        // The date string is sent unchanged, so its format must already match what the endpoint
        // expects.
        params.put("date",date);
        String fullUrl = getFullUrl(apiString, params);
        RequestWrapper request = new RequestWrapper<Detail>(HttpRequest.HttpMethod.GET, fullUrl, null, listener, mClass);
        addToRequest(request);
    }

    /**
     * 获取预约统计
     * @param listener
     * @param mClass
     * @param beginDate 开始日期
     * @param endDate 结束日期
     */
    public static void getAppointmentCheck(NetworkCallbackListener<Check> listener, Class mClass, String beginDate, String endDate){
        Map<String,String> params = buildBasicParams();
        String apiString = "/doctor/api/getreferraldetail";
        // Both bounds of the range go into the query string as given.
        params.put("begindate",beginDate);
        params.put("enddate",endDate);
        String fullUrl = getFullUrl(apiString, params);
        RequestWrapper request = new RequestWrapper<Check>(HttpRequest.HttpMethod.GET, fullUrl, null, listener, mClass);
        addToRequest(request);
    }

    /**
     * 保存预约设置
     * @param listener
     * @param mClass
     * @param post map
     * @param totalCount 预约统计
     */
    public static void saveAppointmentCheck(NetworkCallbackListener<ErrorInfo> listener, Class mClass, HashMap<String,String> post, String totalCount){
        Map<String,String> params = buildBasicParams();
        String apiString = "/doctor/api/setreferraldetail";
        RequestParams postParams = new RequestParams();
        String fullUrl = getFullUrl(apiString, params);
        // Every entry of the caller's map is copied first. referral_total_count and group_id are
        // added afterwards, and group_id comes from MethodUtils.getSelectedGroupId rather than
        // from a parameter.
        for(String key : post.keySet()){
            postParams.addBodyParameter(key,post.get(key));
        }
        postParams.addBodyParameter("referral_total_count",totalCount);
        postParams.addBodyParameter("group_id", MethodUtils.getSelectedGroupId());
        RequestWrapper request = new RequestWrapper<ErrorInfo>(HttpRequest.HttpMethod.POST, fullUrl, postParams, listener, mClass);
        addToRequest(request);
    }

    /**
     * 未激活提醒列表
     * @param listener
     * @param groupId
     * @param mClass
     */
    public static void getNoActivatedList(NetworkCallbackListener<RemindList> listener, String groupId, Class mClass){
        Map<String,String> params = buildBasicParams();
        params.put("group_id", groupId);
        String apiString = "/doctor/api/app_getinactivelist";
        String fullUrl = getFullUrl(apiString, params);
        RequestWrapper request = new RequestWrapper<RemindList>(HttpRequest.HttpMethod.GET, fullUrl, null, listener, mClass);
        addToRequest(request);
    }

    /**
     * 提醒激活
     * @param listener
     * @param groupId
     * @param taskIds
     * @param mClass
     */
    public static void  remindPatientActive(NetworkCallbackListener<RemindResult> listener, String groupId, List<String> taskIds,Class mClass){
        Map<String,String> params = buildBasicParams();
        String value = "";
        // Joins the task ids with commas. ["7","9"] builds "7,9," and the substring below drops
        // the final comma, giving "7,9".
        for (int i=0; i<taskIds.size(); i++){
            value = value + taskIds.get(i) + ",";
        }

        // An empty list leaves value as "", and this guard skips the substring, which would
        // otherwise ask for an end index of -1 and throw.
        if (!TextUtils.isEmpty(value)) {
            value = value.substring(0, value.length() - 1);
        }

        RequestParams postParams = new RequestParams();
        // All selected tasks go out in one comma-separated task_id field rather than as repeated
        // fields.
        postParams.addBodyParameter("task_id",  value);
        postParams.addBodyParameter("group_id", groupId);
        String apiString = "/doctor/api/app_alertinactive";
        String fullUrl = getFullUrl(apiString, params);
        RequestWrapper request = new RequestWrapper<RemindResult>(HttpRequest.HttpMethod.POST, fullUrl, postParams, listener, mClass);
        addToRequest(request);
    }

    /**
     * 忽略未激活的病人
     * @param listener
     * @param groupId
     * @param taskIds
     * @param mClass
     */
    public static void ignorePatientActive(NetworkCallbackListener<RemindResult> listener, String groupId, List<String> taskIds,Class mClass){
        Map<String,String> params = buildBasicParams();
        String value = "";
        // Same comma join and empty-list guard as remindPatientActive; only the endpoint differs.
        for (int i=0; i<taskIds.size(); i++){
            value = value + taskIds.get(i) + ",";
        }

        if (!TextUtils.isEmpty(value)) {
            value = value.substring(0, value.length() - 1);
        }
        RequestParams postParams = new RequestParams();
        postParams.addBodyParameter("task_id",  value);
        postParams.addBodyParameter("group_id", groupId);
        String apiString = "/doctor/api/app_ignoreinactive";
        String fullUrl = getFullUrl(apiString, params);
        RequestWrapper request = new RequestWrapper<RemindResult>(HttpRequest.HttpMethod.POST, fullUrl, postParams, listener, mClass);
        addToRequest(request);
    }

    /**
     * 获取医生任务列表
     * @param listener
     * @param groupId
     * @param typeId
     * @param mClass
     */
    public static void getDoctorTask(NetworkCallbackListener<TaskData> listener, String groupId, int typeId,Class mClass){
        Map<String,String> params = buildBasicParams();
        params.put("group_id",groupId);
        // The integer task type is sent as text, so typeId 3 gives task_type=3.
        params.put("task_type", String.valueOf(typeId));
        String apiString = "/doctor/api/app_getdoctortask";
        String fullUrl = getFullUrl(apiString, params);
        RequestWrapper request = new RequestWrapper<TaskData>(HttpRequest.HttpMethod.GET, fullUrl, null, listener, mClass);
        addToRequest(request);
    }

    /**
     * 修改病人关注状态
     * @param groupId
     * @param pid
     * @param follow
     * @param mClass
     */
    public static void updatePatientFollowState(NetworkCallbackListener<ErrorInfo> listener, String groupId, String pid,boolean follow,Class mClass){
        Map<String,String> params = buildBasicParams();
        // The boolean picks the endpoint, not a body field: true posts to followpatient and false
        // to unfollowpatient, each with the same pid and group_id.
        String fullUrl = getFullUrl(follow ? "/doctor/api/followpatient" : "/doctor/api/unfollowpatient", params);
        RequestParams postParams = new RequestParams();
        postParams.addBodyParameter("pid", pid);
        postParams.addBodyParameter("group_id", groupId);
        RequestWrapper request = new RequestWrapper<ErrorInfo>(HttpRequest.HttpMethod.POST, fullUrl, postParams, listener, mClass);
        addToRequest(request);
    }

    /**
     * 获取疾病列表
     * @param listener
     * @param mClass
     */
    public static void getDiseaseList(NetworkCallbackListener<Disease> listener,Class mClass){
        Map<String,String> params = buildBasicParams();
        String apiString = "/doctor/api/app_getdiseaselist";
        String fullUrl = getFullUrl(apiString, params);
        // An empty RequestParams is passed with a GET, so the request carries no fields besides
        // the query string.
        RequestParams postParams = new RequestParams();
        RequestWrapper request = new RequestWrapper<Disease>(HttpRequest.HttpMethod.GET, fullUrl, postParams, listener, mClass);
        addToRequest(request);
    }

    /**
     * 批量增加病人
     * @param listener
     * @param phoneSet 批量手机号
     * @param diseaseId 疾病id
     * @param groupId
     * @param disease
     * @param surgery
     * @param mClass
     */
    public static void addPatient(NetworkCallbackListener<RemindResult> listener,Set<String> phoneSet,String diseaseId, String groupId,String disease, String surgery,Class mClass){
        Map<String,String> params = buildBasicParams();
        String apiString = "/doctor/api/app_addpatient";
        String fullUrl = getFullUrl(apiString, params);
        RequestParams postParams = new RequestParams();
        String value = "";
        // Phone numbers are joined with commas in the order the Set's iterator returns them, so a
        // HashSet gives no fixed order. {a, b} becomes "a,b" after the trailing comma is cut.
        Iterator iters = phoneSet.iterator();
        while(iters.hasNext()){
            value = value + iters.next() + ",";
        }

        // An empty set leaves "" and skips the substring, so mobile is sent as an empty string.
        if (!TextUtils.isEmpty(value)) {
            value = value.substring(0, value.length() - 1);
        }
        postParams.addBodyParameter("mobile",value);
        postParams.addBodyParameter("disease_id",diseaseId);
        postParams.addBodyParameter("group_id",groupId);
        postParams.addBodyParameter("disease", disease);
        postParams.addBodyParameter("surgery", surgery);
        postParams.addBodyParameter("group_id", groupId);
        RequestWrapper request = new RequestWrapper<RemindResult>(HttpRequest.HttpMethod.POST, fullUrl, postParams, listener, mClass);
        addToRequest(request);
    }

    /**
     * 处理未处理的病人关联
     * @param link 是否是关联
     * @param groupId
     * @param taskId
     * @param passportId
     * @param mClass
     */
    public static void linkOrIgnorePatientConnect(NetworkCallbackListener<ErrorInfo> listener, boolean link, String groupId, String taskId, String passportId, Class mClass) {
        Map<String, String> params = buildBasicParams();
        // link=true posts to app_dpconnect and false posts to app_ignoredpconnect. The body is
        // identical in both cases.
        String fullUrl = getFullUrl(link ? "/doctor/api/app_dpconnect" : "/doctor/api/app_ignoredpconnect", params);
        RequestParams postParams = new RequestParams();
        postParams.addBodyParameter("task_id", taskId);
        postParams.addBodyParameter("passport_id", passportId);
        postParams.addBodyParameter("group_id", groupId);
        RequestWrapper request = new RequestWrapper<ErrorInfo>(HttpRequest.HttpMethod.POST, fullUrl, postParams, listener, mClass);
        addToRequest(request);
    }

    /**
     * 评价病人进度
     * @param listener
     * @param groupId
     * @param progressId
     * @param commont
     * @param mClass
     */
    public static void scalePatientProgress(NetworkCallbackListener<ErrorInfo> listener, String groupId, String progressId, String commont, Class mClass) {
        Map<String, String> params = buildBasicParams();
        String apiString = "/doctor/api/evalpatientprogress";
        String fullUrl = getFullUrl(apiString, params);
        RequestParams postParams = new RequestParams();
        // The evaluation text goes under the key comment, and progress_id names the progress entry
        // being evaluated.
        postParams.addBodyParameter("progress_id", progressId);
        postParams.addBodyParameter("comment", commont);
        postParams.addBodyParameter("group_id", groupId);
        RequestWrapper request = new RequestWrapper<ErrorInfo>(HttpRequest.HttpMethod.POST, fullUrl, postParams, listener, mClass);
        addToRequest(request);
    }

    /**
     * 下载文件到本地
     * @param url
     * @param destPath
     * @param callback
     */
    public static void downloadFile( String url, String destPath, RequestCallBack<File> callback){
        // Bypasses RequestWrapper and getFullUrl, so neither the deployment base nor plat is
        // added. url must be complete, and the result arrives through the xUtils
        // RequestCallBack<File>.
        HTTPManager.getInsHttpManager().downloadFile(url,  destPath,  callback);
    }

    /**
     * 增加医生群组
     * @param listener
     * @param groupId
     * @param mobile 手机号
     * @param mClass
     */
    public static void addNewDoctorGroup(NetworkCallbackListener<ErrorInfo> listener,String groupId,String mobile, Class mClass)
    {
        Map<String,String> params = buildBasicParams();
        String apiString = "/doctor/api/app_adddoctorgroup";
        String fullUrl = getFullUrl(apiString, params);
        RequestParams postParams = new RequestParams();
        // The doctor is named by mobile number together with the target group_id.
        postParams.addBodyParameter("group_id",groupId);
        postParams.addBodyParameter("mobile",mobile);
        RequestWrapper request = new RequestWrapper<ErrorInfo>(HttpRequest.HttpMethod.POST, fullUrl, postParams, listener, mClass);
        addToRequest(request);
    }

    /**
     * 获取连接信息
     * @param listener
     * @param groupId
     * @param taskId
     * @param passportId
     * @param mClass
     */
    public static void getConnectionInfo(NetworkCallbackListener<ConnectData> listener,String groupId,String taskId,String passportId, Class mClass){
        Map<String, String> params = buildBasicParams();
        // All three identifiers go into the query string of this GET.
        params.put("task_id", taskId);
        params.put("passport_id", passportId);
        params.put("group_id", groupId);
        String apiString = "/doctor/api/app_getdpconnectinfo";
        String fullUrl = getFullUrl(apiString, params);
        RequestWrapper request = new RequestWrapper<ConnectData>(HttpRequest.HttpMethod.GET, fullUrl, null, listener, mClass);
        addToRequest(request);
    }

    /**
     * ocr识别
     * @param filePath
     * @param mClass
     * @param listener
     */
    public static void ocrRecordCase(String filePath,Class mClass,NetworkCallbackListener<MedicalCase> listener){
        String apiString = "/rd/api/app_ocr";
        Map<String,String> urlParams = buildBasicParams();
        String fullUrl = getFullUrl(apiString,  urlParams);
        RequestParams postParams = new RequestParams();
        // A single image is uploaded as the multipart field pic, and the reply is parsed into
        // MedicalCase.
        postParams.addBodyParameter("pic", new File(filePath));
        RequestWrapper request = new RequestWrapper<MedicalCase>(HttpRequest.HttpMethod.POST, fullUrl, postParams, listener, mClass);
        addToRequest(request);
    }

    /**
     * 添加病例
     * @param context
     * @param type
     * @param patientId
     * @param isConnected
     * @param listCase
     * @param listUserInfo
     * @param listPics
     * @param listener
     * @param mClass
     */
    public static void addPatientCase(Context context, String type, String patientId,boolean isConnected,ArrayList<CaseItemData> listCase,ArrayList<CaseItemData> listUserInfo,ArrayList<String> listPics,NetworkCallbackListener<ErrorInfo> listener, Class mClass)
    {
        String apiString = "/rd/api/app_medicalcase";
        Map<String,String> urlParams = buildBasicParams();
        String fullUrl = getFullUrl(apiString,  urlParams);
        RequestParams postParams = new RequestParams();
        // type is always sent. pid is sent only when non-null, conn_id only when not connected,
        // and api_version is always 1.
        postParams.addBodyParameter("type", type);
        if(patientId != null)
            postParams.addBodyParameter("pid",patientId);
        if(!isConnected) //未连接时传conn_id为0
            postParams.addBodyParameter("conn_id","0");
        postParams.addBodyParameter("api_version","1");
        if(listPics != null){
            // BitmapUtils is created only to find local files for pictures given as remote URLs.
            BitmapUtils bitmapUtils = new BitmapUtils(context);
            //添加图片
            for(int i = 0; i < listPics.size(); i++){
                StringBuilder sb = new StringBuilder("pic[");
                String uri = listPics.get(i);
                File picFile = null;
                // Each picture is resolved one of three ways. A string starting with "http" is
                // looked up in the BitmapUtils disk cache, any other non-empty string is treated
                // as a local path, and an empty string gives no file.
                if(uri.startsWith("http")){
                    picFile = bitmapUtils.getBitmapFileFromDiskCache(uri);
                }
                else if(uri.length() > 0)
                {
                    picFile = new File(uri);
                }
                // An entry that yields no file is skipped but still uses up its index. So [URL
                // whose lookup gives null, local path] sends only pic[1].
                if(picFile != null)
                {
                    postParams.addBodyParameter(sb.append(i).append("]").toString(), picFile);
                }
            }
        }
        // Each user-info item becomes three fields: data[i][field_name], data[i][value_ocr] and
        // data[i][field_type]. A null part is sent as an empty string, and the value is cast
        // straight to String rather than going through getFieldValue.
        if(listUserInfo != null)
        {
            //添加用户信息
            for(int i = 0; i < listUserInfo.size(); i++){
                CaseItemData item = listUserInfo.get(i);
                String key = "data[";
                key += i;
                key += "][field_name]";
                postParams.addBodyParameter(key, (item.fieldName != null ? item.fieldName : ""));

                key = "data[";
                key += i;
                key += "][value_ocr]";
                postParams.addBodyParameter(key,(item.fieldValue != null ? (String)item.fieldValue : ""));

                key = "data[";
                key += i;
                key += "][field_type]";
                postParams.addBodyParameter(key,(item.fieldType != null ? item.fieldType : ""));
            }
        }

        if(listCase != null)
        {
            //添加电子病历
            for(int i = 0; i < listCase.size(); i++){
                CaseItemData item = listCase.get(i);
                String key;
                // Case items continue the data[] numbering after the user-info items so the
                // indices never collide. With 3 user-info items, the first case item becomes
                // data[3].
                int j = i  + listUserInfo.size();
                key = "data[";
                key += j;
                key += "][field_name]";
                postParams.addBodyParameter(key, (item.fieldName != null ? item.fieldName : ""));

                key = "data[";
                key += j;
                key += "][value_ocr]";
                // Case values go through getFieldValue, which turns them into text according to
                // fieldType, unlike the plain String cast used for user info.
                postParams.addBodyParameter(key,getFieldValue(item.fieldType,item.fieldValue));

                key = "data[";
                key += j;
                key += "][field_type]";
                postParams.addBodyParameter(key,(item.fieldType != null ? item.fieldType : ""));
            }
        }

        RequestWrapper request = new RequestWrapper<ErrorInfo>(HttpRequest.HttpMethod.POST, fullUrl, postParams, listener, mClass);
        addToRequest(request);

    }

    /**
     * 获取病例
     * @param  strCaseId
     * @param  strPatientId
     * @param isConnected
     * @param mClass
     * @param listener
     */
    public static void getRecordDetail(String strCaseId, String strPatientId, boolean isConnected, Class mClass, NetworkCallbackListener<MedicalCase> listener)
    {
        String apiString = "/rd/api/app_medicalcase";
        Map<String,String> urlParams = buildBasicParams();
        // A single case is fetched by the GET query fields pid and id. api_version=1 is always
        // added, and conn_id=0 only when not connected.
        urlParams.put("pid",strPatientId);
        if(!isConnected) //未连接时传conn_id为0
            urlParams.put("conn_id","0");
        urlParams.put("api_version","1");
        urlParams.put("id",strCaseId);
        String fullUrl = getFullUrl(apiString,  urlParams);
        RequestWrapper request = new RequestWrapper<MedicalCase>(HttpRequest.HttpMethod.GET, fullUrl, null, listener, mClass);
        addToRequest(request);
    }

    /**
     * 更新病历
     * @param context
     * @param patientID 病人id
     * @param isConnected
     * @param strCaseId medical_case_id
     * @param listCase
     * @param listUserInfo
     * @param listPics
     * @param listener
     * @param mClass
     */
    public static void updateRecordDetail(Context context, String patientID, boolean isConnected,String strCaseId,ArrayList<CaseItemData> listCase,ArrayList<CaseItemData> listUserInfo,ArrayList<String> listPics,NetworkCallbackListener<MedicalCase> listener, Class mClass)
    {
        Map<String,String> params = buildBasicParams();
        RequestParams postParams = new RequestParams();
        String apiString = "/rd/api/app_medicalcase";
        String fullUrl = getFullUrl(apiString, params);
        // medical_case_id names the case to update. It and pid are each left out when null.
        if (strCaseId != null)
            postParams.addBodyParameter("medical_case_id", strCaseId);
        if(patientID != null)
            postParams.addBodyParameter("pid",patientID);
        if(!isConnected) //未连接时传conn_id为0
            postParams.addBodyParameter("conn_id", "0");
        postParams.addBodyParameter("api_version","1");
        //更新照片，判断是否是网络链接
        if (listPics != null) {
            // Checks whether any picture is a local path. If every entry starts with "http", no
            // pic fields are sent at all.
            boolean hasUpdate = false;
            int i = 0;
            for(i = 0; i < listPics.size(); i++){
                if(!listPics.get(i).startsWith("http"))
                {
                    hasUpdate = true;
                    break;
                }
            }

            if(hasUpdate) {
                BitmapUtils bitmapUtils = new BitmapUtils(context);
                //添加图片
                for (i = 0; i < listPics.size(); i++) {
                    StringBuilder sb = new StringBuilder("pic[");
                    String uri = listPics.get(i);
                    File picFile = null;
                    if (uri.startsWith("http")) {
                        picFile = bitmapUtils.getBitmapFileFromDiskCache(uri);
                    } else if (uri.length() > 0) {
                        // Each local file is first passed to ImageCompressUtil.compressImage with
                        // the name temp_rehab.jpg, and the file at the returned path is the one
                        // uploaded.
                        uri = ImageCompressUtil.compressImage(context, uri, "temp_rehab.jpg");
                        picFile = new File(uri);
                    }
                    if (picFile != null) {
                        postParams.addBodyParameter(sb.append(i).append("]").toString(), picFile);
                    }
                }
            }
        }

        if(listUserInfo != null)
        {
            //添加用户信息
            for(int i = 0; i < listUserInfo.size(); i++){
                CaseItemData item = listUserInfo.get(i);
                String key;
                if(!TextUtils.isEmpty(item.medicalCaseItemId)) //如果存在id，上传id
                {
                    // An existing item sends only its id and its new value; the name and type are
                    // not sent again.
                    key = "data[";
                    key += i;
                    key += "][medical_case_item_id]";
                    postParams.addBodyParameter(key, item.medicalCaseItemId);

                    key = "data[";
                    key += i;
                    key += "][value_ocr]";
                    postParams.addBodyParameter(key,(item.fieldValue != null ? (String)item.fieldValue : ""));
                }
                else{
                    // A new item without an id sends field_name, value_ocr and field_type. The
                    // name and type are sent as held, without the empty-string fallback that
                    // addPatientCase uses.
                    key = "data[";
                    key += i;
                    key += "][field_name]";
                    postParams.addBodyParameter(key, item.fieldName);

                    key = "data[";
                    key += i;
                    key += "][value_ocr]";
                    postParams.addBodyParameter(key,(item.fieldValue != null ? (String)item.fieldValue : ""));

                    key = "data[";
                    key += i;
                    key += "][field_type]";
                    postParams.addBodyParameter(key,item.fieldType);
                }
            }
        }

        if(listCase != null)
        {
            //添加电子病历
            for(int i = 0; i < listCase.size(); i++){
                CaseItemData item = listCase.get(i);
                String key;
                // Same offset as in addPatientCase: case items are numbered after the user-info
                // items.
                int j = i  + listUserInfo.size();
                if(!TextUtils.isEmpty(item.medicalCaseItemId)) //如果存在id，上传id
                {
                    key = "data[";
                    key += j;
                    key += "][medical_case_item_id]";
                    postParams.addBodyParameter(key, item.medicalCaseItemId);

                    key = "data[";
                    key += j;
                    key += "][value_ocr]";
                    // An existing case item sends its id plus the value converted by
                    // getFieldValue.
                    postParams.addBodyParameter(key,getFieldValue(item.fieldType,item.fieldValue));
                }
                else{
                    key = "data[";
                    key += j;
                    key += "][field_name]";
                    postParams.addBodyParameter(key, item.fieldName);

                    key = "data[";
                    key += j;
                    key += "][value_ocr]";
                    postParams.addBodyParameter(key,getFieldValue(item.fieldType,item.fieldValue));

                    key = "data[";
                    key += j;
                    key += "][field_type]";
                    postParams.addBodyParameter(key,item.fieldType);
                }
            }
        }

        // Queued directly on HTTPManager rather than through addToRequest; it is the same queue
        // call.
        HTTPManager.getInsHttpManager().addToRequestQueue(new RequestWrapper<MedicalCase>(HttpRequest.HttpMethod.POST, fullUrl, postParams, listener, mClass));
    }

    /**
     * 按字段类型把字段值转换成上传用的字符串
     * @param fieldType
     * @param fieldValue
     * @return
     */
    private static String getFieldValue(String fieldType, Object fieldValue){
        String json = "";
        // Turns a field value into upload text by fieldType. A null type or null value gives "".
        if(fieldType == null || fieldValue == null)//如果field_type或者value为空，返回空串
        {
            json = "";
        }
        else if((fieldType.equals("2") || fieldType.equals("4")) && (fieldValue instanceof String))
        {
            // Types "2" and "4" pass a String value through unchanged. A value of another class
            // under these types falls to the final else and gives "".
            json = (String)fieldValue;
        }
        else if(fieldType.equals("3") && (fieldValue instanceof ArrayList<?>)) //[数组]
        {
            // Type "3" with an ArrayList becomes a JSON array through Jackson, so a list of "a"
            // and "b" gives ["a","b"]. json starts as null here, so if serialising fails the
            // method returns null, not "".
            json = null;
            try{
                ObjectMapper mapper = new ObjectMapper();
                json = mapper.writeValueAsString(fieldValue);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }
        else if(fieldType.equals("1")) //日期
        {
            // Type "1" removes every hyphen, so "12-34-56" becomes "123456".
            String value = (String)fieldValue;
            json = value != null ? value.replace("-","") : "";
        }
        else {
            // Any other type, including "3" whose value is not an ArrayList, gives "".
            json = "";
        }

        return  json;
    }

    /**
     * 删除病历
     * @param strCaseId
     * @param strPatientId
     * @param isConnected
     * @param mClass
     * @param listener
     */
    public static void deleteRecord(String strCaseId, String strPatientId, boolean isConnected, Class mClass, NetworkCallbackListener<ErrorInfo> listener)
    {
        Map<String,String> params = buildBasicParams();
        RequestParams postParams = new RequestParams();
        // Deletion is a POST to the same app_medicalcase path, chosen by action=delete together
        // with the case id and pid.
        postParams.addBodyParameter("id",strCaseId);
        postParams.addBodyParameter("pid",strPatientId);
        postParams.addBodyParameter("action","delete");
        if(!isConnected) //未连接时传conn_id为0
            postParams.addBodyParameter("conn_id","0");

        String apiString = "/rd/api/app_medicalcase";
        String fullUrl = getFullUrl(apiString, params);

        RequestWrapper request = new RequestWrapper<ErrorInfo>(HttpRequest.HttpMethod.POST, fullUrl, postParams, listener, mClass);
        addToRequest(request);
    }

    /**
     * 获取空白表
     * @param listener
     * @param picType
     * @param mClass
     */
    public static void getOCREmptyForm(NetworkCallbackListener<MedicalCase> listener,int picType,Class mClass)
    {
        Map<String,String> params = buildBasicParams();
        // The picture type is sent as text, so picType 2 gives type=2.
        params.put("type",picType+"");
        String apiString = "/rd/api/app_ocremptyform";
        String fullUrl = getFullUrl(apiString, params);
        RequestWrapper request = new RequestWrapper<MedicalCase>(HttpRequest.HttpMethod.GET, fullUrl, null, listener, mClass);
        addToRequest(request);
    }

    /**
     * 获取字典表(医院，科室，职称)
     * @param type 0：医院字典接口 1: 科室字典 其他: 职称字典
     * @param mClass
     * @param listener
     */
    public static void getItemList(int type, Class mClass, NetworkCallbackListener<ItemData> listener) {
        Map<String, String> params = buildBasicParams();
        String apiString;
        // Only 0 and 1 are matched exactly; any other value, such as 2 or -1, falls to the title
        // path.
        if (type == 0) {
            apiString = "/rd/api/app_hospital";
        } else if (type == 1) {
            apiString = "/rd/api/app_department";
        } else {
            apiString = "/rd/api/app_title";
        }
        String fullUrl = getFullUrl(apiString, params);
        RequestWrapper request = new RequestWrapper<ItemData>(HttpRequest.HttpMethod.GET, fullUrl, null, listener, mClass);
        addToRequest(request);
    }

    /**
     * 完善医生信息
     * @param headFilePath
     * @param name
     * @param hospitalId
     * @param departmentId
     * @param titleId
     * @param skill 擅长
     * @param mClass
     * @param listener
     */
    public static void modifyDocterInfo(String headFilePath, String name, String hospitalId,String departmentId,String titleId,String skill, Class mClass,NetworkCallbackListener<NDocterInfo> listener)
    {
        String apiString = "/rd/api/app_doctor";
        Map<String,String> urlParams = buildBasicParams();
        String fullUrl = getFullUrl(apiString,  urlParams);
        RequestParams postParams = new RequestParams();
        // Each field is sent only when it is non-null, so a null field is simply left out. For
        // example, a call with only name set sends a body holding just name. headFilePath is
        // uploaded as the file field pic.
        if(headFilePath != null)
            postParams.addBodyParameter("pic",new File(headFilePath));
        if(name != null)
            postParams.addBodyParameter("name",name);
        if(hospitalId != null)
            postParams.addBodyParameter("hospital_id",hospitalId);
        if(departmentId != null)
            postParams.addBodyParameter("department_id",departmentId);
        if(titleId != null)
            postParams.addBodyParameter("title_id",titleId);
        if(skill != null)
            postParams.addBodyParameter("skill",skill);
        RequestWrapper request = new RequestWrapper<NDocterInfo>(HttpRequest.HttpMethod.POST, fullUrl, postParams, listener, mClass);
        addToRequest(request);
    }

    /**
     * 获取病例列表
     * @param pid -- 病人id
     * @param connId -- 为"0"时上传conn_id
     * @param sudDid -- 科室id
     */
    public static void getPatientCaseList(String pid,String connId , String sudDid, Class mClass, NetworkCallbackListener<PatientCaseList> listener) {
        Map<String,String> params = buildBasicParams();
        params.put("pid", pid);
        params.put("api_version","1");
        // connId is compared with equals, so only the exact string "0" adds conn_id. sub_did is
        // added only when non-null, and no case id is sent, unlike getRecordDetail on the same
        // path.
        if (connId.equals("0")) {
            params.put("conn_id", connId);
        }
        if (sudDid != null) {
            params.put("sub_did",sudDid);
        }
        String apiString = "/rd/api/app_medicalcase";
        String fullUrl = getFullUrl(apiString, params);
        RequestWrapper request = new RequestWrapper<PatientCaseList>(HttpRequest.HttpMethod.GET, fullUrl, null, listener, mClass);
        addToRequest(request);
    }

    /**
     * 获取病人信息列表
     * @param passportIds 信息ids
     * @param listener
     * @param aClass
     */
    public static void getPatientMsgList(String passportIds,Class aClass ,NetworkCallbackListener<PatientMsgList> listener) {
        Map<String,String> params = buildBasicParams();
        // The two getPatientMsgList overloads differ only in parameter order and in the query key:
        // this one filters by passport_ids and the next by pids. Both send the id string
        // unchanged.
        params.put("passport_ids",passportIds);
        String apiString = "/rd/api/app_patient";
        String fullUrl = getFullUrl(apiString, params);
        RequestWrapper requestWrapper = new RequestWrapper<PatientMsgList>(HttpRequest.HttpMethod.GET,fullUrl,null,listener,aClass);
        addToRequest(requestWrapper);
    }

    /**
     * 获取病人信息列表
     * @param aClass
     * @param listener
     * @param pids 关联id
     */
    public static void getPatientMsgList(Class aClass, NetworkCallbackListener<PatientMsgList> listener, String pids) {
        Map<String,String> params = buildBasicParams();
        // pids is sent as one string, so several ids must already be joined by the caller.
        params.put("pids",pids);
        String apiString = "/rd/api/app_patient";
        String fullUrl = getFullUrl(apiString, params);
        RequestWrapper requestWrapper = new RequestWrapper<PatientMsgList>(HttpRequest.HttpMethod.GET,fullUrl,null,listener,aClass);
        addToRequest(requestWrapper);
    }

    /**
     * 添加新病例
     * @param mobile
     * @param name
     * @param disease
     * @param mClass
     * @param listener
     */
    public static void addNewPatient(String mobile,String name,String disease,Class mClass, NetworkCallbackListener<AddPatient> listener)
    {
        String apiString = "/rd/api/app_patient";
        Map<String, String> urlParams = buildBasicParams();
        String fullUrl = getFullUrl(apiString, urlParams);
        RequestParams postParams = new RequestParams();
        // A POST to app_patient with mobile, name and disease. reltaPatient posts the same fields
        // plus fpid to the same path.
        postParams.addBodyParameter("mobile", mobile);
        postParams.addBodyParameter("name", name);
        postParams.addBodyParameter("disease", disease);

        RequestWrapper request = new RequestWrapper<AddPatient>(HttpRequest.HttpMethod.POST, fullUrl, postParams, listener, mClass);
        addToRequest(request);
    }

    /**
     * 添加新的免费病人
     * @param name
     * @param mClass
     * @param listener
     */
    public static void addFreePatient(String name,Class mClass, NetworkCallbackListener<ErrorInfo> listener)
    {
        String apiString = "/rd/api/app_freepatient";
        Map<String,String> urlParams = buildBasicParams();
        String fullUrl = getFullUrl(apiString,  urlParams);
        RequestParams postParams = new RequestParams();
        // Only the name is sent; the response is parsed as ErrorInfo.
        postParams.addBodyParameter("name",name);
        RequestWrapper request = new RequestWrapper<ErrorInfo>(HttpRequest.HttpMethod.POST, fullUrl, postParams, listener, mClass);
        addToRequest(request);
    }

    /**
     * 绑定推送
     *
     * @param userId: baidu user Id
     * @param channelId: baidu channel Id
     * @param appId: baidu app id
     * @param bind： 是否绑定 true: 绑定  false： 解绑
     * @param mClass
     * @param listener
     */
    public static void bindPush(String userId, String channelId, String appId, boolean bind, Class mClass, NetworkCallbackListener<ErrorInfo> listener)
    {
        Map<String, String> urlParams = buildBasicParams();
        String apiString = "/rd/api/app_pushbind";
        String fullUrl = getFullUrl(apiString, urlParams);
        RequestParams postParams = new RequestParams();
        postParams.addBodyParameter("user_id", userId);
        postParams.addBodyParameter("channel_id", channelId);
        // The device token comes from Variables.mCUID at the moment of the call rather than from a
        // parameter, so it must be set before this runs.
        postParams.addBodyParameter("push_device_token", Variables.mCUID);
        postParams.addBodyParameter("push_app_id",appId);
        postParams.addBodyParameter("os", "android");

        // Both branches post the same fields to the same endpoint; unbinding only adds
        // action=delete.
        if (bind) {
            RequestWrapper request = new RequestWrapper<ErrorInfo>(HttpRequest.HttpMethod.POST, fullUrl, postParams, listener, mClass);
            addToRequest(request);
        }
        else{
            postParams.addBodyParameter("action","delete");
            RequestWrapper request = new RequestWrapper<ErrorInfo>(HttpRequest.HttpMethod.POST, fullUrl, postParams, listener, mClass);
            addToRequest(request);
        }
    }

    /**
     * 刷新访问HIToken
     * @param id
     * @param aClass
     * @param listener
     */
    public static void refreshHiToken(String id, Class aClass, NetworkCallbackListener<TokenProperty> listener)
    {
        Map<String,String> params = buildBasicParams();
        // identity is the caller's id, and os is fixed to android in addition to plat.
        params.put("identity", id);
        params.put("os", "android");
        String apiString = "/util/api/refreshimtoken";
        String fullUrl = getFullUrl(apiString, params);
        RequestWrapper requestWrapper = new RequestWrapper<TokenProperty>(HttpRequest.HttpMethod.GET,fullUrl,null,listener,aClass);
        addToRequest(requestWrapper);
    }

    /**
     * 获取广告信息
     * @param mClass
     * @param listener
     */
    public static void getAdData(Class mClass, NetworkCallbackListener<AdData> listener)
    {
        String apiString = "/rd/api/app_banner";
        Map<String,String> urlParams = buildBasicParams();
        // No parameters beyond plat are sent for the banner list.
        String fullUrl = getFullUrl(apiString, urlParams);
        RequestWrapper request = new RequestWrapper<AdData>(HttpRequest.HttpMethod.GET, fullUrl, null, listener, mClass);
        addToRequest(request);
    }

    /**
     * 关联病人
     * @param mobile       电话号码
     * @param name       关联人
     * @param disease    其他疾病
     * @param fpid        passport_id
     * @param mClass
     * @param listener
     */
    public static void reltaPatient(String mobile, String name, String fpid, String disease,Class mClass, NetworkCallbackListener<ReltaData> listener) {
        String apiString = "/rd/api/app_patient";

        Map<String, String> urlParams = buildBasicParams();
        String fullUrl = getFullUrl(apiString, urlParams);
        RequestParams postParams = new RequestParams();
        // The signature order is mobile, name, fpid, disease, while the body adds disease before
        // fpid. Callers must match the signature, because both trailing arguments are Strings and
        // swapping them would still compile.
        postParams.addBodyParameter("mobile", mobile);
        postParams.addBodyParameter("name", name);
        postParams.addBodyParameter("disease", disease);
        postParams.addBodyParameter("fpid",fpid);

        RequestWrapper request = new RequestWrapper<ReltaData>(HttpRequest.HttpMethod.POST, fullUrl, postParams, listener, mClass);
        addToRequest(request);
    }


}
