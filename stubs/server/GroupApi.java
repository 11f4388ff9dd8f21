/*
 * Backend stand-in (see BackendServer): doctor groups and their members, patients invited by phone
 * who are not yet activated (remind, ignore, connect), diseases, the doctor's tasks, the weekly
 * schedule with the follow-up visits per day, and consultation topics with their replies.
 */
package server;

import server.BackendServer.ApiError;
import server.BackendServer.Part;
import server.BackendServer.Req;
import server.Store.Account;
import server.Store.Group;
import server.Store.Item;
import server.Store.MedicalCase;
import server.Store.Patient;
import server.Store.Task;
import server.Store.Topic;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static server.BackendServer.ERR_DENIED;
import static server.BackendServer.ERR_NOT_FOUND;
import static server.BackendServer.ERR_PARAM;
import static server.BackendServer.NO_DATA;
import static server.Store.map;

final class GroupApi {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final String[] TASK_TYPES = {"全部患者", "关注患者"};

    private final Store s;

    private GroupApi(Store store) {
        s = store;
    }

    static void register(BackendServer server) {
        GroupApi api = new GroupApi(server.store);
        String prefix = "/doctor/api/";
        server.get(prefix + "app_getdoctorgrouplist", false, api::groupList);
        server.get(prefix + "app_getdoctorgroupinfo", false, r -> api.groupInfo(api.group(r, false)));
        server.post(prefix + "app_adddoctorgroup", false, api::addMember);
        server.post(prefix + "app_deldoctorgroup", false, api::removeMembers);
        server.get(prefix + "app_getinactivelist", false, api::inactiveList);
        server.post(prefix + "app_alertinactive", false, r -> api.handleTasks(r, true));
        server.post(prefix + "app_ignoreinactive", false, r -> api.handleTasks(r, false));
        server.post(prefix + "app_addpatient", false, api::invite);
        server.get(prefix + "app_getdiseaselist", false, r -> diseases());
        server.get(prefix + "app_getdoctortask", false, api::doctorTask);
        server.post(prefix + "followpatient", false, r -> api.follow(r, true));
        server.post(prefix + "unfollowpatient", false, r -> api.follow(r, false));
        server.get(prefix + "app_getdpconnectinfo", false, api::connectInfo);
        server.post(prefix + "app_dpconnect", false, r -> api.connect(r, true));
        server.post(prefix + "app_ignoredpconnect", false, r -> api.connect(r, false));
        server.post(prefix + "evalpatientprogress", false, r -> {
            api.s.progressComments.put(r.need("progress_id"), r.get("comment", ""));
            return NO_DATA;
        });
        server.post(prefix + "setreferraldetail", false, api::setSchedule);
        server.get(prefix + "getreferraldetail", false, api::schedule);
        server.get(prefix + "referraldiary", false, api::diary);
        server.get(prefix + "gettopics", false, api::topics);
        server.get(prefix + "gettopic", false, api::topic);
        server.post(prefix + "addtopic", false, api::addTopic);
        server.post(prefix + "addtopicreply", false, api::addReply);
    }

    /** The group named by group_id, if the doctor is in it (and leads it, when admin is asked). */
    private Group group(Req r, boolean admin) throws ApiError {
        Group g = s.groups.get(r.need("group_id"));
        if (g == null) {
            throw new ApiError(ERR_NOT_FOUND, "分组不存在");
        }
        if (!g.members.contains(r.doctor.did)) {
            throw new ApiError(ERR_DENIED, "您不在该分组中");
        }
        if (admin && !g.adminDid.equals(r.doctor.did)) {
            throw new ApiError(ERR_DENIED, "只有分组管理员可以操作");
        }
        return g;
    }

    /** The groups a request is about: the one named, or all of the doctor's when none is selected. */
    private List<Group> groups(Req r) throws ApiError {
        List<Group> out = new ArrayList<>();
        if (r.get("group_id", "").isEmpty()) {
            for (Group g : s.groups.values()) {
                if (g.members.contains(r.doctor.did)) {
                    out.add(g);
                }
            }
        } else {
            out.add(group(r, false));
        }
        return out;
    }

    private String groupName(Group g) {
        Account admin = s.doctorByDid(g.adminDid);
        return admin.name.isEmpty() ? "我的团队" : admin.name + "的团队";
    }

    private Map<String, Object> groupItem(Group g) {
        Account admin = s.doctorByDid(g.adminDid);
        return map("group_id", g.id, "hospital_id", admin.hospitalId,
                "hospital_name", Store.name(Store.HOSPITALS, admin.hospitalId),
                "department_id", admin.departmentId, "department_name", Store.name(Store.DEPARTMENTS, admin.departmentId),
                "group_name", groupName(g), "pic", admin.headPic);
    }

    private Object groupList(Req r) {
        List<Object> admin = new ArrayList<>();
        List<Object> member = new ArrayList<>();
        for (Group g : s.groups.values()) {
            if (g.adminDid.equals(r.doctor.did)) {
                admin.add(groupItem(g));
            } else if (g.members.contains(r.doctor.did)) {
                member.add(groupItem(g));
            }
        }
        return map("admin", admin, "group", member);
    }

    private Object groupInfo(Group g) {
        Map<String, Object> info = groupItem(g);
        List<Object> doctors = new ArrayList<>();
        for (String did : g.members) {
            Account m = s.doctorByDid(did);
            doctors.add(map("doctor_name", m.name, "passport_id", m.passportId, "pic", m.headPic,
                    "is_admin", did.equals(g.adminDid) ? "1" : "0"));
        }
        info.put("admin_passport_id", s.doctorByDid(g.adminDid).passportId);
        info.put("doctor", doctors);
        return info;
    }

    /** Adds a doctor known by phone (one who has signed in as a doctor). */
    private Object addMember(Req r) throws ApiError {
        Group g = group(r, true);
        String mobile = r.get("mobile");
        if (!Store.isPhone(mobile)) {
            throw new ApiError(ERR_PARAM, "手机号码格式不正确");
        }
        Account m = s.accounts.get(mobile);
        if (m == null || !m.doctor) {
            throw new ApiError(ERR_NOT_FOUND, "该手机号尚未注册医生账号");
        }
        if (g.members.contains(m.did)) {
            throw new ApiError(ERR_PARAM, "该医生已在分组中");
        }
        g.members.add(m.did);
        List<Object> success = new ArrayList<>();
        success.add(map("doctor_name", m.name, "pic", m.headPic, "passport_id", m.passportId));
        return map("success", success, "fail", new ArrayList<>());
    }

    private Object removeMembers(Req r) throws ApiError {
        Group g = group(r, true);
        List<String> dids = new ArrayList<>();
        for (String passport : BackendServer.list(r.get("passport_id"))) {
            Account m = s.doctorByPassport(passport);
            if (m == null || !g.members.contains(m.did)) {
                throw new ApiError(ERR_NOT_FOUND, "该医生不在分组中");
            }
            if (m.did.equals(g.adminDid)) {
                throw new ApiError(ERR_DENIED, "不能删除分组管理员");
            }
            dids.add(m.did);
        }
        g.members.removeAll(dids);
        return NO_DATA;
    }

    private Map<String, Object> taskPatient(Task t) {
        Account a = s.accounts.get(t.mobile);
        return map("name", "", "cover", s.avatarUrl, "mobile", t.mobile, "uid", a != null ? a.passportId : "");
    }

    private Object inactiveList(Req r) throws ApiError {
        List<Group> groups = groups(r);
        List<Object> out = new ArrayList<>();
        for (Task t : s.tasks.values()) {
            if (groups.contains(s.groups.get(t.groupId))) {
                out.add(map("id", t.id, "group_id", t.groupId, "disease", t.disease, "surgery", t.surgery,
                        "alert_time", String.valueOf(t.alertTime), "patient", taskPatient(t),
                        "is_reminded", t.alertTime > 0 ? "1" : "0"));
            }
        }
        return out;
    }

    /** A task of one of the doctor's groups, else null. */
    private Task task(Req r, String id) {
        Task t = s.tasks.get(id);
        Group g = t == null ? null : s.groups.get(t.groupId);
        return g != null && g.members.contains(r.doctor.did) ? t : null;
    }

    /** Reminds (once a day, by SMS) or ignores (drops) the tasks in task_id "a,b". */
    private Object handleTasks(Req r, boolean remind) {
        List<Object> success = new ArrayList<>();
        List<Object> fail = new ArrayList<>();
        ZoneId zone = ZoneId.systemDefault();
        for (String id : BackendServer.list(r.get("task_id"))) {
            Task t = task(r, id);
            boolean today = t != null && t.alertTime > 0
                    && Instant.ofEpochSecond(t.alertTime).atZone(zone).toLocalDate().equals(LocalDate.now(zone));
            Map<String, Object> item = map("task_id", id, "mobile", t != null ? t.mobile : "");
            if (t == null || remind && today) {
                fail.add(item);
                continue;
            }
            if (remind) {
                t.alertTime = Store.now();
                BackendServer.sms(t.mobile, r.doctor.name + "医生提醒您激活康复随访账号，以便查看病历和复诊安排。");
            } else {
                s.tasks.remove(id);
            }
            success.add(item);
        }
        return map("success", success, "fail", fail);
    }

    /** Invites patients by phone into a group: each new valid phone becomes a task to activate. */
    private Object invite(Req r) throws ApiError {
        Group g = group(r, false);
        List<Object> success = new ArrayList<>();
        List<Object> fail = new ArrayList<>();
        for (String mobile : BackendServer.list(r.get("mobile"))) {
            boolean known = false;
            for (Task t : s.tasks.values()) {
                known |= t.groupId.equals(g.id) && t.mobile.equals(mobile);
            }
            if (!Store.isPhone(mobile) || known) {
                fail.add(map("task_id", "", "mobile", mobile));
                continue;
            }
            Task t = s.invite(g, mobile, r.get("disease", ""), r.get("surgery", ""));
            BackendServer.sms(mobile, r.doctor.name + "医生邀请您加入康复随访（" + t.disease + "）。");
            success.add(map("task_id", t.id, "mobile", mobile));
        }
        return map("success", success, "fail", fail);
    }

    private static Object diseases() {
        List<Object> out = new ArrayList<>();
        for (String[] d : Store.DISEASES) {
            out.add(map("id", d[0], "disease", d[1], "type", d[2], "type_name", d[3], "surgery", d[4]));
        }
        return out;
    }

    /** The linked patients of the group's doctors: all (type 1) or the followed ones (type 2). */
    private Object doctorTask(Req r) throws ApiError {
        Group g = group(r, false);
        boolean followed = "2".equals(r.get("task_type"));
        List<Object> types = new ArrayList<>();
        for (int i = 0; i < TASK_TYPES.length; i++) {
            types.add(map("type_id", i + 1, "task_type", TASK_TYPES[i]));
        }
        List<Object> list = new ArrayList<>();
        for (Patient p : s.patients.values()) {
            if (p.linked && g.members.contains(p.did) && (!followed || g.followed.contains(p.id))) {
                list.add(s.patientJson(p));
            }
        }
        return map("task_type_list", types, "list", list);
    }

    private Object follow(Req r, boolean on) throws ApiError {
        Group g = group(r, false);
        Patient p = s.patients.get(r.need("pid"));
        if (p == null || !g.members.contains(p.did)) {
            throw new ApiError(ERR_NOT_FOUND, "患者不存在");
        }
        if (on) {
            g.followed.add(p.id);
        } else {
            g.followed.remove(p.id);
        }
        return NO_DATA;
    }

    private Object connectInfo(Req r) throws ApiError {
        Task t = task(r, r.get("task_id"));
        if (t == null) {
            throw new ApiError(ERR_NOT_FOUND, "关联请求不存在");
        }
        Map<String, Object> patient = taskPatient(t);
        Map<String, Object> json = map("pid", "", "name", "", "mobile", t.mobile, "passport_id", patient.get("uid"),
                "sex", "", "age", "", "head_pic", s.avatarUrl);
        return map("patient", json, "disease", t.disease, "surgery", t.surgery, "image", new ArrayList<>());
    }

    /** Links the invited patient to the doctor (app_dpconnect) or drops the request. */
    private Object connect(Req r, boolean link) throws ApiError {
        Task t = task(r, r.get("task_id"));
        if (t == null) {
            throw new ApiError(ERR_NOT_FOUND, "关联请求不存在");
        }
        s.tasks.remove(t.id);
        if (link) {
            Patient p = s.newPatient(r.doctor.did, t.mobile);
            p.disease = t.disease;
            s.link(r.doctor, p, t.mobile);
        }
        return NO_DATA;
    }

    /** referral_list[k][date|half_day|tag] and the week's referral_total_count. */
    private Object setSchedule(Req r) {
        Account d = r.doctor;
        String firstDate = null;
        for (int k = 0; r.get("referral_list[" + k + "][date]") != null; k++) {
            String date = r.get("referral_list[" + k + "][date]");
            int half = "1".equals(r.get("referral_list[" + k + "][half_day]")) ? 1 : 0;
            d.schedule.computeIfAbsent(date, x -> new int[2])[half] = "1".equals(r.get("referral_list[" + k + "][tag]")) ? 1 : 0;
            firstDate = firstDate == null ? date : firstDate;
        }
        if (firstDate != null) {
            d.weekCounts.put(monday(firstDate), r.get("referral_total_count", "0"));
        }
        return NO_DATA;
    }

    private static String monday(String yyyyMMdd) {
        return LocalDate.parse(yyyyMMdd, DAY).with(DayOfWeek.MONDAY).format(DAY);
    }

    private Object schedule(Req r) throws ApiError {
        Account d = r.doctor;
        LocalDate from = LocalDate.parse(r.need("begindate"), DAY);
        LocalDate to = LocalDate.parse(r.need("enddate"), DAY);
        Map<String, Object> days = new LinkedHashMap<>();
        for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
            int[] slots = d.schedule.getOrDefault(day.format(DAY), new int[2]);
            days.put(day.format(DAY), map("am", slots[0], "pm", slots[1]));
        }
        return map("referral_total_count", d.weekCounts.getOrDefault(monday(from.format(DAY)), "0"),
                "referral_list", days);
    }

    /**
     * The month's follow-up visits: each "复诊" date written in a record of the doctor's patients,
     * in the afternoon when only the afternoon is open that day.
     */
    private Object diary(Req r) throws ApiError {
        Matcher m = Pattern.compile("(\\d{4})\\D*(\\d{1,2})").matcher(r.need("date"));
        if (!m.find()) {
            throw new ApiError(ERR_PARAM, "日期格式不正确");
        }
        String month = m.group(1) + String.format("%02d", Integer.parseInt(m.group(2)));
        Map<String, Map<String, Object>> days = new TreeMap<>();
        for (Patient p : s.patientsOf(r.doctor)) {
            for (MedicalCase c : p.cases) {
                for (Item item : c.items) {
                    String date = String.valueOf(item.value).replace("-", "");
                    if (!item.type.equals("1") || !item.name.contains("复诊") || !date.matches(month + "\\d{2}")) {
                        continue;
                    }
                    int[] slots = r.doctor.schedule.getOrDefault(date, new int[2]);
                    String half = slots[0] == 0 && slots[1] == 1 ? "1" : "0";
                    Map<String, Object> day = days.computeIfAbsent(date, x -> map("am", new ArrayList<>(), "pm", new ArrayList<>()));
                    ((List<Object>) day.get(half.equals("0") ? "am" : "pm")).add(map("id", c.id, "doctor_passport_id", r.doctor.passportId,
                            "patient_passport_id", p.passportId, "disease", p.disease, "date", date, "half_day", half,
                            "patient_name", p.name, "patient_pic", s.avatarUrl));
                }
            }
        }
        return days;
    }

    private List<Object> images(List<String> urls) {
        List<Object> out = new ArrayList<>();
        for (String url : urls) {
            out.add(map("origin", url, "thumb", url));
        }
        return out;
    }

    private Object topics(Req r) {
        String patient = r.get("patient_id", "");
        String groupId = r.get("group_id", "");
        List<Object> list = new ArrayList<>();
        List<Topic> all = new ArrayList<>(s.topics.values());
        for (int i = all.size() - 1; i >= 0; i--) {
            Topic t = all.get(i);
            if (t.patientId.equals(patient) && (groupId.isEmpty() || t.groupId.equals(groupId))) {
                list.add(map("id", t.id, "createTime", String.valueOf(t.createAt), "consultContent", t.title,
                        "consultImgs", images(t.pics), "repliesLength", String.valueOf(t.replies.size()),
                        "unReadRepliesLength", "0", "endTime", ""));
            }
        }
        Map<String, Object> out = map("restTopicCount", "0", "list", list);
        Group g = s.groups.get(groupId);
        if (g != null) {
            Map<String, Object> item = groupItem(g);
            out.put("group", map("groupId", g.id, "groupName", item.get("group_name"),
                    "groupDepart", item.get("department_name"), "groupHospital", item.get("hospital_name")));
        }
        return out;
    }

    private Topic findTopic(Req r) throws ApiError {
        Topic t = s.topics.get(r.get("topic_id", ""));
        if (t == null) {
            throw new ApiError(ERR_NOT_FOUND, "话题不存在");
        }
        return t;
    }

    private Object topic(Req r) throws ApiError {
        Topic t = findTopic(r);
        return map("detail", map("id", Long.parseLong(t.id), "consultImgs", images(t.pics), "consultContent", t.title,
                "createTime", String.valueOf(t.createAt), "endTime", ""), "replies", t.replies);
    }

    private Object addTopic(Req r) throws ApiError {
        Topic t = new Topic();
        t.id = s.nextId();
        t.title = r.need("title");
        t.patientId = r.get("patient_id", "");
        t.groupId = r.get("group_id", "");
        for (int i = 0; r.files.containsKey("pic[" + i + "]"); i++) {
            t.pics.add(s.upload(r.files.get("pic[" + i + "]")));
        }
        s.topics.put(t.id, t);
        return map("topic_id", t.id);
    }

    /** A text reply (type "0", content) or a voice reply (type "1", voice_file, voice_name, voice_length). */
    private Object addReply(Req r) throws ApiError {
        Topic t = findTopic(r);
        Account d = r.doctor;
        Map<String, Object> reply = map("author", map("avatarUrl", d.headPic, "name", d.name,
                "title", Store.name(Store.TITLES, d.titleId)), "createTime", String.valueOf(Store.now()));
        if ("1".equals(r.get("type"))) {
            Part voice = r.files.get("voice_file");
            if (voice == null) {
                throw new ApiError(ERR_PARAM, "缺少语音文件");
            }
            reply.put("type", "1");
            reply.put("content", "");
            reply.put("voice", map("name", r.get("voice_name", voice.fileName), "url", s.upload(voice),
                    "length", r.get("voice_length", "0")));
        } else {
            reply.put("type", "0");
            reply.put("content", r.need("content"));
        }
        t.replies.add(reply);
        return NO_DATA;
    }
}
