/*
 * Backend stand-in (see BackendServer): the doctor's patients (added, free, linked) with their
 * groupings, medical cases with their fields and pictures, the empty case forms and OCR. OCR of a
 * photo can't be done here: a picture that decodes as an image gets the empty form of a case record
 * with the picture attached, for the doctor to fill in; one that doesn't, or one of a single even
 * colour (nothing written on it), is not recognised.
 */
package server;

import com.fasterxml.jackson.databind.ObjectMapper;

import server.BackendServer.ApiError;
import server.BackendServer.Part;
import server.BackendServer.Req;
import server.Store.Account;
import server.Store.Item;
import server.Store.MedicalCase;
import server.Store.Patient;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import static server.BackendServer.ERR_NOT_FOUND;
import static server.BackendServer.ERR_PARAM;
import static server.BackendServer.NO_DATA;
import static server.Store.map;

final class PatientApi {

    static final String[] TYPE_NAMES = {"", "病历", "检查报告", "检验报告"};
    /** The empty form of each case type: field name and field_type; the first three are basic information. */
    static final String[][][] FORMS = {
            {},
            {{"姓名", "2"}, {"性别", "4"}, {"年龄", "2"}, {"就诊日期", "1"}, {"诊断", "2"}, {"手术名称", "2"},
                    {"手术日期", "1"}, {"复诊日期", "1"}, {"用药", "3"}, {"康复训练", "3"}, {"注意事项", "3"}},
            {{"姓名", "2"}, {"性别", "4"}, {"年龄", "2"}, {"检查日期", "1"}, {"检查部位", "2"}, {"检查所见", "2"},
                    {"检查结论", "2"}},
            {{"姓名", "2"}, {"性别", "4"}, {"年龄", "2"}, {"检验日期", "1"}, {"检验项目", "2"}, {"检验结果", "2"}}};
    private static final List<String> USER_FIELDS = Arrays.asList("姓名", "性别", "年龄");
    private static final ObjectMapper JSON = new ObjectMapper();

    private final Store s;

    private PatientApi(Store store) {
        s = store;
    }

    static void register(BackendServer server) {
        PatientApi api = new PatientApi(server.store);
        server.get("/rd/api/app_patient", false, api::patients);
        server.post("/rd/api/app_patient", false, api::addPatient);
        server.post("/rd/api/app_freepatient", false, api::addFreePatient);
        server.get("/rd/api/app_medicalcase", false, api::cases);
        server.post("/rd/api/app_medicalcase", false, api::editCase);
        server.post("/rd/api/app_ocr", false, api::ocr);
        server.get("/rd/api/app_ocremptyform", false, r -> emptyForm(form(r.get("type"))));
    }

    private Object patients(Req r) throws ApiError {
        Account d = r.doctor;
        if (r.get("pids") != null || r.get("passport_ids") != null) {
            List<String> pids = BackendServer.list(r.get("pids"));
            List<String> passports = BackendServer.list(r.get("passport_ids"));
            List<Object> out = new ArrayList<>();
            for (Patient p : s.visible(d)) {
                if (pids.contains(p.id) || p.linked && passports.contains(p.passportId)) {
                    out.add(s.patientJson(p));
                }
            }
            return out;
        }
        String order = r.get("order_by", "");
        Map<String, Object> out = new LinkedHashMap<>();
        if (order.equals("sub_departments")) {
            List<Account> doctors = new ArrayList<>();
            doctors.add(d);
            doctors.addAll(s.subDoctors(d));
            for (Account doctor : doctors) {
                List<Object> list = new ArrayList<>();
                for (Patient p : sorted(s.patientsOf(doctor))) {
                    list.add(s.patientJson(p));
                }
                out.put(doctor.did, map("patients_list", list,
                        "doctor", map("name_verbal", doctor.name, "did", doctor.did)));
            }
        } else if (order.equals("name")) {
            Map<String, List<Object>> letters = new TreeMap<>();
            for (Patient p : sorted(s.patientsOf(d))) {
                String py = Store.pinyin(p.name).toUpperCase();
                String letter = !py.isEmpty() && py.charAt(0) >= 'A' && py.charAt(0) <= 'Z' ? py.substring(0, 1) : "#";
                letters.computeIfAbsent(letter, k -> new ArrayList<>()).add(s.patientJson(p));
            }
            out.putAll(letters);
        } else if (order.equals("conn_create_at")) {
            ZoneId zone = ZoneId.systemDefault();
            LocalDate today = LocalDate.now(zone);
            LocalDate monday = today.with(DayOfWeek.MONDAY);
            List<Patient> list = s.patientsOf(d);
            list.sort(Comparator.comparingLong((Patient p) -> p.connCreateAt)
                    .thenComparingLong(p -> Long.parseLong(p.id)).reversed());
            for (Patient p : list) {
                LocalDate day = Instant.ofEpochSecond(p.connCreateAt).atZone(zone).toLocalDate();
                String key = day.equals(today) ? "今日添加" : !day.isBefore(monday) ? "本周添加" : "更早添加";
                ((List<Object>) out.computeIfAbsent(key, k -> new ArrayList<>())).add(s.patientJson(p));
            }
        } else {
            throw new ApiError(ERR_PARAM, "不支持的排序");
        }
        return out;
    }

    private static List<Patient> sorted(List<Patient> list) {
        list.sort(Comparator.comparing((Patient p) -> Store.pinyin(p.name)));
        return list;
    }

    /** Adds a patient by phone (linked), or with fpid links that free patient to the phone. */
    private Object addPatient(Req r) throws ApiError {
        Account d = r.doctor;
        String mobile = r.get("mobile");
        if (!Store.isPhone(mobile)) {
            throw new ApiError(ERR_PARAM, "手机号码格式不正确");
        }
        for (Patient other : s.patientsOf(d)) {
            if (other.linked && other.mobile.equals(mobile)) {
                throw new ApiError(ERR_PARAM, "该手机号的患者已存在");
            }
        }
        Patient p;
        if (r.get("fpid") != null) {
            p = s.patient(d, r.get("fpid"));
            if (p.linked) {
                throw new ApiError(ERR_PARAM, "该患者已关联");
            }
        } else {
            p = s.newPatient(d.did, r.need("name"));
        }
        p.name = r.get("name", p.name);
        p.disease = r.get("disease", p.disease);
        s.link(d, p, mobile);
        return s.patientJson(p);
    }

    /** A patient known by name only; data is its fpid. */
    private Object addFreePatient(Req r) throws ApiError {
        Patient p = s.newPatient(r.doctor.did, r.need("name"));
        p.createdFree = true;
        return p.id;
    }

    /** The patient of a medical-case call; conn_id "0" names one by its fpid, which only a free patient has. */
    private Patient casePatient(Req r) throws ApiError {
        Patient p = s.patient(r.doctor, r.get("pid"));
        if ("0".equals(r.get("conn_id")) && !p.createdFree) {
            throw new ApiError(ERR_NOT_FOUND, "患者不存在");
        }
        return p;
    }

    private Object cases(Req r) throws ApiError {
        Patient p = casePatient(r);
        if (r.get("id") != null) {
            return caseJson(p, findCase(p, r.get("id")), true);
        }
        List<Object> out = new ArrayList<>();
        for (int i = p.cases.size() - 1; i >= 0; i--) {
            out.add(caseJson(p, p.cases.get(i), false));
        }
        return out;
    }

    private static MedicalCase findCase(Patient p, String id) throws ApiError {
        for (MedicalCase c : p.cases) {
            if (c.id.equals(id)) {
                return c;
            }
        }
        throw new ApiError(ERR_NOT_FOUND, "病历不存在");
    }

    private Map<String, Object> caseJson(Patient p, MedicalCase c, boolean withUser) {
        List<Object> items = new ArrayList<>();
        List<Object> user = new ArrayList<>();
        for (Item item : c.items) {
            Map<String, Object> json = map("medical_case_item_id", item.id, "field_type", item.type,
                    "field_name", item.name, "field_value", item.value);
            (item.user ? user : items).add(json);
        }
        Map<String, Object> out = map("did", p.did, "medical_case_id", c.id, "pid", p.id,
                "conn_id", p.linked ? p.id : "0", "type", c.type, "creater", c.creater,
                "create_at", String.valueOf(c.createAt), "pic_url", new ArrayList<>(c.pics), "items", items);
        if (withUser) {
            out.put("user", user);
        }
        return out;
    }

    /** action=delete, an update (medical_case_id) or a new case (type) with data[i][...] rows and pic[i]. */
    private Object editCase(Req r) throws ApiError {
        Patient p = casePatient(r);
        if ("delete".equals(r.get("action"))) {
            p.cases.remove(findCase(p, r.need("id")));
            return NO_DATA;
        }
        boolean update = r.get("medical_case_id") != null;
        MedicalCase c = update ? findCase(p, r.get("medical_case_id")) : new MedicalCase();
        List<Item> items = new ArrayList<>();
        boolean leading = true;
        for (Map<String, String> row : rows(r)) {
            Item item = null;
            String itemId = row.get("medical_case_item_id");
            if (itemId != null && !itemId.isEmpty()) {
                for (Item old : c.items) {
                    if (old.id.equals(itemId)) {
                        item = old;
                    }
                }
                if (item == null) {
                    throw new ApiError(ERR_NOT_FOUND, "病历项不存在");
                }
            } else {
                item = new Item();
                item.id = s.nextId();
                item.name = row.getOrDefault("field_name", "");
                item.type = row.getOrDefault("field_type", "");
                item.user = leading && USER_FIELDS.contains(item.name);
            }
            leading = leading && item.user;
            item.value = value(item.type, row.get("value_ocr"));
            items.add(item);
        }
        List<String> pics = new ArrayList<>();
        for (int i = 0; r.files.containsKey("pic[" + i + "]"); i++) {
            pics.add(s.upload(r.files.get("pic[" + i + "]")));
        }
        c.items.clear();
        c.items.addAll(items);
        if (!update || !pics.isEmpty()) {
            c.pics.clear();
            c.pics.addAll(pics);
        }
        for (Item item : items) {
            // The basic information written in a record is what the server knows of the patient.
            if (item.user && item.name.equals("性别") && ("男".equals(item.value) || "女".equals(item.value))) {
                p.sex = "男".equals(item.value) ? "1" : "2";
            } else if (item.user && item.name.equals("年龄") && String.valueOf(item.value).matches("\\d{1,3}")) {
                p.age = (String) item.value;
            }
        }
        if (update) {
            return caseJson(p, c, true);
        }
        c.id = s.nextId();
        c.type = r.get("type", "");
        p.cases.add(c);
        int t = c.type.matches("[123]") ? Integer.parseInt(c.type) : 0;
        s.notice(r.doctor, "1", "新增" + (t > 0 ? TYPE_NAMES[t] : "记录") + "：" + p.name, map(
                "patient", s.noticePatient(p), "medical_case", map("medical_case_id", c.id, "disease", p.disease)));
        return map("medical_case_id", c.id);
    }

    /** The data[i][key] fields of a request, row by row in index order. */
    private static List<Map<String, String>> rows(Req r) {
        TreeMap<Integer, Map<String, String>> rows = new TreeMap<>();
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            String k = e.getKey();
            if (k.matches("data\\[\\d+\\]\\[\\w+\\]")) {
                int close = k.indexOf(']');
                rows.computeIfAbsent(Integer.parseInt(k.substring(5, close)), x -> new LinkedHashMap<>())
                        .put(k.substring(close + 2, k.length() - 1), e.getValue());
            }
        }
        return new ArrayList<>(rows.values());
    }

    /** Type "3" arrives as a JSON array in a string and is kept as the array; others as text. */
    private static Object value(String type, String raw) {
        if ("3".equals(type)) {
            try {
                return raw == null || raw.isEmpty() ? new ArrayList<>() : JSON.readValue(raw, List.class);
            } catch (IOException e) {
                return new ArrayList<>();
            }
        }
        return raw == null ? "" : raw;
    }

    private static int form(String type) throws ApiError {
        if (type == null || !type.matches("[123]")) {
            throw new ApiError(ERR_PARAM, "不支持的单据类型");
        }
        return Integer.parseInt(type);
    }

    private static Map<String, Object> field(String name, String type, Object value) {
        return map("medical_case_item_id", "", "field_type", type, "field_name", name, "field_value", value);
    }

    /** The empty form of a case type as the client splits it itself: all fields in items. */
    static Map<String, Object> emptyForm(int type) {
        List<Object> items = new ArrayList<>();
        for (String[] f : FORMS[type]) {
            items.add(field(f[0], f[1], ""));
        }
        return map("type", String.valueOf(type), "pic_url", new ArrayList<>(), "items", items, "user", new ArrayList<>());
    }

    /** Every pixel within a few steps of the first one's colour (JPEG noise aside). */
    private static boolean blank(BufferedImage image) {
        int first = image.getRGB(0, 0);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                for (int shift = 0; shift < 24; shift += 8) {
                    if (Math.abs((rgb >> shift & 0xff) - (first >> shift & 0xff)) > 8) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * A picture that decodes and is not blank gets the empty case record form (basic information in
     * user, the "3" fields as rows of one 医嘱 table) with the picture attached; any other is not
     * recognised.
     */
    private Object ocr(Req r) throws ApiError, IOException {
        Part pic = r.files.get("pic");
        if (pic == null) {
            throw new ApiError(ERR_PARAM, "缺少图片");
        }
        List<Object> pics = new ArrayList<>();
        pics.add(s.upload(pic));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(pic.bytes));
        if (image == null || blank(image)) {
            return map("type", "", "pic_url", pics, "items", new ArrayList<>(), "user", new ArrayList<>());
        }
        List<Object> user = new ArrayList<>();
        List<Object> items = new ArrayList<>();
        List<Object> orders = new ArrayList<>();
        String[][] form = FORMS[1];
        for (int i = 0; i < form.length; i++) {
            if (i < USER_FIELDS.size()) {
                user.add(field(form[i][0], form[i][1], ""));
            } else if (form[i][1].equals("3")) {
                orders.add(map("field_name", form[i][0], "field_value", "", "field_type", "2"));
            } else {
                items.add(field(form[i][0], form[i][1], ""));
            }
        }
        items.add(field("医嘱", "3", orders));
        return map("type", "1", "pic_url", pics, "items", items, "user", user);
    }
}
