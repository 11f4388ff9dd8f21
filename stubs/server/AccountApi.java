/*
 * Backend stand-in (see BackendServer): sign-in by SMS code, update check, IM token, the doctor's
 * profile with its dictionaries, notices, banners and push binding.
 */
package server;

import server.BackendServer.ApiError;
import server.BackendServer.Part;
import server.BackendServer.Req;
import server.Store.Account;
import server.Store.Notice;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static server.BackendServer.ERR_NOT_FOUND;
import static server.BackendServer.ERR_PARAM;
import static server.BackendServer.NO_DATA;
import static server.Store.map;

final class AccountApi {

    /** Codes stay valid this long (ms); sendsms tells the client as overTime. */
    private static final int SMS_VALID_MS = 5 * 60 * 1000;
    private static final int NOTICE_PAGE = 10;

    private final Store s;
    private final List<Object> mBanners = new ArrayList<>();

    private AccountApi(BackendServer server) {
        s = server.store;
        mBanners.add(map("id", "1", "title", "康复随访，从这里开始",
                "pic_url", server.serve(Store.picture(720, 240, new Color(0x3F9FD8)), "/static/banner", ".png"),
                "link", s.protocolUrl));
        mBanners.add(map("id", "2", "title", "扫描病历，一键建档",
                "pic_url", server.serve(Store.picture(720, 240, new Color(0x5CB85C)), "/static/banner", ".png"),
                "link", s.protocolUrl));
    }

    static void register(BackendServer server) {
        AccountApi api = new AccountApi(server);
        server.get("/util/api/sendsms", true, api::sendSms);
        server.post("/util/api/login", true, api::login);
        server.get("/util/api/versioncheck", true, api::versionCheck);
        server.get("/util/api/refreshimtoken", false, r -> {
            String token = api.s.token();
            return map("token", token, "id", r.doctor.passportId);
        });
        server.get("/rd/api/app_doctor", false, r -> api.s.doctorJson(r.doctor));
        server.post("/rd/api/app_doctor", false, api::modifyDoctor);
        server.get("/rd/api/app_hospital", false, r -> items(Store.HOSPITALS));
        server.get("/rd/api/app_department", false, r -> items(Store.DEPARTMENTS));
        server.get("/rd/api/app_title", false, r -> items(Store.TITLES));
        server.get("/rd/api/app_dynamic", false, api::notices);
        server.post("/rd/api/app_dynamic", false, api::editNotices);
        server.get("/rd/api/app_banner", false, r -> api.mBanners);
        server.post("/rd/api/app_pushbind", false, api::pushBind);
    }

    /** The SMS gateway: a random code for the phone, logged on one line and kept for lastSmsCode. */
    private Object sendSms(Req r) throws ApiError {
        String phone = r.get("userId");
        if (!Store.isPhone(phone)) {
            throw new ApiError(ERR_PARAM, "手机号码格式不正确");
        }
        String code = s.random(6);
        String transId = s.token();
        s.sms.put(phone, new String[]{code, transId, String.valueOf(System.currentTimeMillis() + SMS_VALID_MS)});
        s.lastSms.put(phone, code);
        // The code is only printed to standard output through BackendServer.sms, never sent as a
        // text message as an SMS gateway does; callers read it back with lastSmsCode.
        BackendServer.sms(phone, "验证码 " + code);
        return map("transId", transId, "overTime", SMS_VALID_MS);
    }

    /** Checks the code, makes the doctor at its first sign-in, and sets the cookie ylUserId. */
    private Object login(Req r) throws ApiError {
        String phone = r.get("userId");
        String[] sent = phone == null ? null : s.sms.get(phone);
        if (sent == null) {
            throw new ApiError(ERR_PARAM, "请先获取验证码");
        }
        if (!sent[0].equals(r.get("code")) || !sent[1].equals(r.get("transId"))) {
            throw new ApiError(ERR_PARAM, "验证码错误");
        }
        s.sms.remove(phone);
        if (System.currentTimeMillis() > Long.parseLong(sent[2])) {
            throw new ApiError(ERR_PARAM, "验证码已过期，请重新获取");
        }
        Account a = s.doctor(phone);
        String token = s.token();
        String session = s.token();
        s.sessions.put(session, a);
        r.replyHeaders.put("Set-Cookie", "ylUserId=" + session + "; Path=/");
        return map("id", a.passportId, "token", token);
    }

    /** No data without an offered update; need_update "1" when the client's version is older. */
    private Object versionCheck(Req r) {
        if (s.updateVersion == null) {
            return NO_DATA;
        }
        boolean older = compare(r.get("version", "0"), s.updateVersion) < 0;
        return map("need_update", older ? "1" : "0", "version", s.updateVersion,
                "size", String.valueOf(s.updateSize), "url", s.updateUrl,
                "force", s.updateForce ? "1" : "0", "desc", Arrays.asList(s.updateDesc));
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\D+");
        String[] y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    /** Sets each field that was sent (ids must be in their lists) and answers the whole profile. */
    private Object modifyDoctor(Req r) throws ApiError {
        Account d = r.doctor;
        checkId(Store.HOSPITALS, r.get("hospital_id"), "医院");
        checkId(Store.DEPARTMENTS, r.get("department_id"), "科室");
        checkId(Store.TITLES, r.get("title_id"), "职称");
        d.name = r.get("name", d.name).trim();
        d.hospitalId = r.get("hospital_id", d.hospitalId);
        d.departmentId = r.get("department_id", d.departmentId);
        d.titleId = r.get("title_id", d.titleId);
        d.skill = r.get("skill", d.skill);
        Part pic = r.files.get("pic");
        if (pic != null) {
            d.headPic = s.upload(pic);
        }
        return s.doctorJson(d);
    }

    private static void checkId(String[][] table, String id, String what) throws ApiError {
        if (id != null && Store.name(table, id).isEmpty()) {
            throw new ApiError(ERR_PARAM, what + "不存在");
        }
    }

    private static List<Object> items(String[][] table) {
        List<Object> out = new ArrayList<>();
        for (String[] row : table) {
            out.add(map("id", row[0], "name", row[1]));
        }
        return out;
    }

    /** Newest first; id is the cursor (the last one shown), count the page size (10). */
    private Object notices(Req r) {
        long cursor = r.get("id") != null ? Long.parseLong(r.get("id")) : Long.MAX_VALUE;
        int count = r.get("count") != null ? Integer.parseInt(r.get("count")) : NOTICE_PAGE;
        List<Object> page = new ArrayList<>();
        List<Notice> all = r.doctor.notices;
        for (int i = all.size() - 1; i >= 0 && page.size() < count; i--) {
            Notice n = all.get(i);
            if (n.id < cursor) {
                page.add(map("id", String.valueOf(n.id), "type", n.type, "title", n.title,
                        "create_at", String.valueOf(n.createAt), "status", n.read ? "1" : "0", "ext", n.ext));
            }
        }
        return page;
    }

    /** act=read|readall|del|delall with ids "12,15,"; act=add turns a voice reminder into a notice. */
    private Object editNotices(Req r) throws ApiError {
        String act = r.get("act", "");
        List<Notice> all = r.doctor.notices;
        List<String> ids = BackendServer.list(r.get("ids"));
        switch (act) {
            case "read":
            case "readall":
                for (Notice n : all) {
                    if (act.equals("readall") || ids.contains(String.valueOf(n.id))) {
                        n.read = true;
                    }
                }
                break;
            case "del":
                all.removeIf(n -> ids.contains(String.valueOf(n.id)));
                break;
            case "delall":
                all.clear();
                break;
            case "add": {
                String content = r.need("voice_content");
                Store.Patient p = r.get("pid") == null ? null : s.patients.get(r.get("pid"));
                Map<String, Object> ext = map("content", content);
                if (p != null) {
                    ext.put("patient", s.noticePatient(p));
                }
                s.notice(r.doctor, "7", p != null ? "语音提醒：" + p.name : "语音提醒", ext);
                break;
            }
            default:
                throw new ApiError(ERR_NOT_FOUND, "不支持的操作");
        }
        return NO_DATA;
    }

    /** Keeps the doctor's push channel; action=delete unbinds it. */
    private Object pushBind(Req r) {
        Map<String, String> push = r.doctor.push;
        push.clear();
        if (!"delete".equals(r.get("action"))) {
            for (String key : new String[]{"user_id", "channel_id", "push_device_token", "push_app_id", "os"}) {
                push.put(key, r.get(key, ""));
            }
        }
        return NO_DATA;
    }
}
