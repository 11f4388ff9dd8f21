/*
 * Backend stand-in (see BackendServer): the server's state, kept in memory, with the JSON shapes
 * that several areas share (doctor, patient, notice). Every answer is computed from this state.
 */
package server;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Holds the backend's in-memory state and builds the JSON-ready maps that requests return, with
 * keys kept in insertion order by map(). Passport ids, dids, group ids, patient ids, task ids and
 * notice ids all come from one counter, so they count up from 1001 and no two of them share a
 * value. Looking up an account by phone creates it on first use, and makeDoctor then gives it a
 * did, a group it leads with itself as first member, and a welcome notice. A doctor sees its own
 * patients plus those of the other members of the group it leads, and patient() rejects any id
 * outside that set with a not-found error. Each call to doctorJson serves the doctor's HTML page
 * again, so the page follows changes to the profile.
 */
final class Store {

    /** A phone's account; a doctor profile is made at its first sign-in to this app. */
    static final class Account {
        String passportId;
        boolean doctor;
        String did = "", name = "", hospitalId = "", departmentId = "", titleId = "", skill = "", headPic = "";
        final List<Notice> notices = new ArrayList<>();
        final Map<String, int[]> schedule = new HashMap<>();          // yyyyMMdd -> {am, pm}
        final Map<String, String> weekCounts = new HashMap<>();       // Monday yyyyMMdd -> count
        final Map<String, String> push = new HashMap<>();             // the bound push channel
    }

    static final class Patient {
        String id, did, name = "", mobile = "", disease = "", sex = "", age = "", passportId = "";
        boolean linked, createdFree;
        long connCreateAt = now();
        final List<MedicalCase> cases = new ArrayList<>();
    }

    static final class MedicalCase {
        String id, type = "", creater = "2";
        long createAt = now();
        final List<Item> items = new ArrayList<>();
        final List<String> pics = new ArrayList<>();
    }

    /** One case field; user rows are the basic information (姓名, 性别, 年龄). */
    static final class Item {
        String id = "", name = "", type = "";
        Object value = "";
        boolean user;
    }

    static final class Notice {
        long id;
        String type, title;
        long createAt = now();
        boolean read;
        Map<String, Object> ext;
    }

    static final class Group {
        String id, adminDid;
        final List<String> members = new ArrayList<>();               // dids, admin first
        final Set<String> followed = new LinkedHashSet<>();           // patient ids
    }

    /** A patient invited by phone, not yet activated. */
    static final class Task {
        String id, groupId, mobile, disease, surgery;
        long alertTime;
    }

    static final class Topic {
        String id, title, patientId, groupId;
        long createAt = now();
        final List<String> pics = new ArrayList<>();
        final List<Map<String, Object>> replies = new ArrayList<>();
    }

    static final String[][] HOSPITALS = {{"1", "市第一人民医院"}, {"2", "市中心医院"}, {"3", "省人民医院"},
            {"4", "医科大学附属第一医院"}, {"5", "市康复医院"}};
    static final String[][] DEPARTMENTS = {{"1", "康复医学科"}, {"2", "骨科"}, {"3", "运动医学科"},
            {"4", "神经内科"}, {"5", "神经外科"}, {"6", "疼痛科"}};
    static final String[][] TITLES = {{"1", "主任医师"}, {"2", "副主任医师"}, {"3", "主治医师"},
            {"4", "住院医师"}, {"5", "康复治疗师"}};
    // id, disease, type, type_name, surgery
    static final String[][] DISEASES = {
            {"1", "前交叉韧带损伤", "1", "骨科", "前交叉韧带重建术"},
            {"2", "半月板损伤", "1", "骨科", "半月板修复术"},
            {"3", "膝关节骨性关节炎", "1", "骨科", "全膝关节置换术"},
            {"4", "股骨颈骨折", "1", "骨科", "全髋关节置换术"},
            {"5", "腰椎间盘突出症", "1", "骨科", ""},
            {"6", "脑卒中", "2", "神经科", ""}};

    final BackendServer server;
    private long mSeq = 1000;
    private final SecureRandom mRandom = new SecureRandom();

    final Map<String, Account> accounts = new LinkedHashMap<>();      // by phone
    final Map<String, Account> sessions = new HashMap<>();            // ylUserId -> account
    final Map<String, String[]> sms = new HashMap<>();                // phone -> {code, transId, expiry ms}
    final Map<String, String> lastSms = new HashMap<>();              // phone -> code
    final Map<String, Patient> patients = new LinkedHashMap<>();      // by id (pid and fpid alike)
    final Map<String, Group> groups = new LinkedHashMap<>();
    final Map<String, Task> tasks = new LinkedHashMap<>();
    final Map<String, Topic> topics = new LinkedHashMap<>();
    final Map<String, String> progressComments = new HashMap<>();

    String updateVersion, updateUrl;
    boolean updateForce;
    int updateSize;
    String[] updateDesc;
    final String avatarUrl;
    final String protocolUrl;

    Store(BackendServer server) {
        this.server = server;
        avatarUrl = server.serve(picture(96, 96, new Color(0x8FB8DE)), "/static/avatar", ".png");
        protocolUrl = server.baseUrl() + "/static/rehab-desktop/webview/protocol.html";
        server.serveAt("/static/rehab-desktop/webview/protocol.html", ("<!DOCTYPE html><html><head>"
                + "<meta charset=\"utf-8\"><title>知情同意书</title></head><body><h2>知情同意书</h2>"
                + "<p>使用本应用前，请您阅读并同意以下内容：本应用仅供执业医生管理其患者的康复随访，"
                + "患者资料仅用于诊疗，未经患者同意不得向第三方提供。</p></body></html>")
                .getBytes(StandardCharsets.UTF_8));
    }

    String nextId() {
        return String.valueOf(++mSeq);
    }

    String random(int digits) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            sb.append(mRandom.nextInt(10));
        }
        return sb.toString();
    }

    String token() {
        return Long.toHexString(mRandom.nextLong()) + Long.toHexString(mRandom.nextLong());
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static boolean isPhone(String s) {
        return s != null && s.matches("1\\d{10}");
    }

    /** The signed-in doctor named by a ylUserId cookie in the request's Cookie headers. */
    Account session(List<String> cookieHeaders) {
        if (cookieHeaders != null) {
            for (String header : cookieHeaders) {
                for (String cookie : header.split(";")) {
                    String c = cookie.trim();
                    if (c.startsWith("ylUserId=") && sessions.containsKey(c.substring(9))) {
                        return sessions.get(c.substring(9));
                    }
                }
            }
        }
        return null;
    }

    Account account(String phone) {
        Account a = accounts.get(phone);
        if (a == null) {
            a = new Account();
            a.passportId = nextId();
            accounts.put(phone, a);
        }
        return a;
    }

    Account doctorByDid(String did) {
        for (Account a : accounts.values()) {
            if (a.doctor && a.did.equals(did)) {
                return a;
            }
        }
        return null;
    }

    Account doctorByPassport(String passportId) {
        for (Account a : accounts.values()) {
            if (a.doctor && a.passportId.equals(passportId)) {
                return a;
            }
        }
        return null;
    }

    /** The doctor of that phone, made at its first use. */
    Account doctor(String phone) {
        Account a = account(phone);
        if (!a.doctor) {
            makeDoctor(a);
        }
        return a;
    }

    /** Makes the doctor profile (empty, so incomplete), the doctor's own group and a welcome notice. */
    void makeDoctor(Account a) {
        a.doctor = true;
        a.did = nextId();
        Group g = new Group();
        g.id = nextId();
        g.adminDid = a.did;
        g.members.add(a.did);
        groups.put(g.id, g);
        notice(a, "6", "欢迎使用", map("content", "完善个人资料后即可管理患者、录入病历和安排复诊。"));
    }

    static String name(String[][] table, String id) {
        for (String[] row : table) {
            if (row[0].equals(id)) {
                return row[1];
            }
        }
        return "";
    }

    /** The group this doctor leads, made with the doctor. */
    Group ledGroup(Account d) {
        for (Group g : groups.values()) {
            if (g.adminDid.equals(d.did)) {
                return g;
            }
        }
        return null;
    }

    /** The doctors whose patients this doctor also sees: the other members of the group it leads. */
    List<Account> subDoctors(Account d) {
        List<Account> out = new ArrayList<>();
        for (String did : ledGroup(d).members) {
            Account m = doctorByDid(did);
            if (m != null && m != d && !out.contains(m)) {
                out.add(m);
            }
        }
        return out;
    }

    List<Patient> patientsOf(Account d) {
        List<Patient> out = new ArrayList<>();
        for (Patient p : patients.values()) {
            if (p.did.equals(d.did)) {
                out.add(p);
            }
        }
        return out;
    }

    /** The patients of this doctor and of its sub doctors. */
    List<Patient> visible(Account d) {
        List<Patient> out = patientsOf(d);
        for (Account sub : subDoctors(d)) {
            out.addAll(patientsOf(sub));
        }
        return out;
    }

    /** A patient of this doctor or of its sub doctors, else an error. */
    Patient patient(Account d, String id) throws BackendServer.ApiError {
        Patient p = id == null ? null : patients.get(id);
        if (p == null || !visible(d).contains(p)) {
            throw new BackendServer.ApiError(BackendServer.ERR_NOT_FOUND, "患者不存在");
        }
        return p;
    }

    /** A new patient of the doctor did, with its id, kept. */
    Patient newPatient(String did, String name) {
        Patient p = new Patient();
        p.id = nextId();
        p.did = did;
        p.name = name;
        patients.put(p.id, p);
        return p;
    }

    /** Links the patient to the account of that phone and tells the doctor. */
    void link(Account d, Patient p, String mobile) {
        p.mobile = mobile;
        p.passportId = account(mobile).passportId;
        p.linked = true;
        notice(d, "5", "患者" + p.name + "已关联", map("patient", noticePatient(p), "conn", map("disease", p.disease)));
    }

    /** A patient invited by phone into the group, to activate. */
    Task invite(Group g, String mobile, String disease, String surgery) {
        Task t = new Task();
        t.id = nextId();
        t.groupId = g.id;
        t.mobile = mobile;
        t.disease = disease;
        t.surgery = surgery;
        tasks.put(t.id, t);
        return t;
    }

    Map<String, Object> doctorJson(Account a) {
        int caseCount = 0;
        List<Patient> own = patientsOf(a);
        for (Patient p : own) {
            caseCount += p.cases.size();
        }
        List<Object> subs = new ArrayList<>();
        for (Account s : subDoctors(a)) {
            subs.add(map("did", s.did, "name", s.name, "passport_id", s.passportId, "head_pic", s.headPic));
        }
        String parent = "0";
        for (Group g : groups.values()) {
            if (!g.adminDid.equals(a.did) && g.members.contains(a.did)) {
                parent = g.adminDid;
                break;
            }
        }
        // The QR code leads to the doctor's page, kept up to date with the profile.
        String page = "/static/rehab-desktop/webview/doctor-" + a.did + ".html";
        server.serveAt(page, ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + a.name
                + "</title></head><body><h2>" + a.name + "</h2><p>" + name(HOSPITALS, a.hospitalId) + " "
                + name(DEPARTMENTS, a.departmentId) + " " + name(TITLES, a.titleId) + "</p></body></html>")
                .getBytes(StandardCharsets.UTF_8));
        return map("did", a.did, "passport_id", a.passportId, "head_pic", a.headPic, "name", a.name,
                "patient_count", String.valueOf(own.size()),
                "department_id", a.departmentId, "department_name", name(DEPARTMENTS, a.departmentId),
                "hospital_id", a.hospitalId, "hospital_name", name(HOSPITALS, a.hospitalId),
                "title_id", a.titleId, "title_name", name(TITLES, a.titleId),
                "qr_url", server.baseUrl() + page,
                "skill", a.skill, "medical_case_count", String.valueOf(caseCount),
                "certify_status", "0", "baike_status", "0", "parent_id", parent, "sub_doctor", subs);
    }

    Map<String, Object> patientJson(Patient p) {
        return map("pid", p.linked ? p.id : "", "name", p.name, "fpid", p.createdFree ? p.id : "",
                "birth_date", "", "age", p.age, "mobile", p.mobile, "passport_id", p.passportId,
                "hiid", p.passportId, "conn_type", p.linked ? "1" : "0", "sex", p.sex,
                "head_pic", avatarUrl, "pinyin_name", pinyin(p.name), "disease", p.disease,
                "conn_create_at", String.valueOf(p.connCreateAt), "did", p.did);
    }

    /** The patient as notices show it; there sex "0" is female (MessageAdapter). */
    Map<String, Object> noticePatient(Patient p) {
        return map("pid", p.id, "name", p.name, "sex", p.sex.equals("2") ? "0" : "1", "age", p.age,
                "head_pic", avatarUrl);
    }

    void notice(Account d, String type, String title, Map<String, Object> ext) {
        Notice n = new Notice();
        n.id = Long.parseLong(nextId());
        n.type = type;
        n.title = title;
        n.ext = ext;
        d.notices.add(n);
    }

    private static final HanyuPinyinOutputFormat PINYIN = new HanyuPinyinOutputFormat();

    static {
        PINYIN.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        PINYIN.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        PINYIN.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /** Full pinyin of a name, lower case without tones ("张三" -> "zhangsan"); other letters kept. */
    static String pinyin(String name) {
        StringBuilder sb = new StringBuilder();
        for (char c : name.toCharArray()) {
            String[] readings = null;
            try {
                readings = PinyinHelper.toHanyuPinyinStringArray(c, PINYIN);
            } catch (Exception e) {
                // not a Chinese character
            }
            if (readings != null && readings.length > 0) {
                sb.append(readings[0]);
            } else if (Character.isLetterOrDigit(c)) {
                sb.append(Character.toLowerCase(c));
            }
        }
        return sb.toString();
    }

    /** Keeps an uploaded file and returns the URL this server serves it at. */
    String upload(BackendServer.Part part) {
        String name = part.fileName.toLowerCase();
        int dot = name.lastIndexOf('.');
        String ext = dot >= 0 && name.length() - dot <= 5 ? name.substring(dot) : ".jpg";
        return server.serve(part.bytes, "/upload/file", ext);
    }

    /** A solid picture for the avatar and the banners. */
    static byte[] picture(int w, int h, Color color) {
        try {
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(color);
            g.fillRect(0, 0, w, h);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }
}
