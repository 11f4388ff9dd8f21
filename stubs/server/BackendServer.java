/*
 * Backend stand-in: the app's server is not available, so this small HTTP server on a loopback
 * port answers every path that network/NetworkProvider, network/HttpPostSimple and
 * network/DownloadService call, written from those callers and the data classes they parse. It
 * keeps its state in memory (Store) and computes each answer from the requests it got. This file
 * holds the start, the routing, the request parsing and the static files; the api classes beside it
 * hold the answers by area.
 *
 *   BackendServer server = BackendServer.start();    // a free loopback port
 *   Constant.DEPLOYMENT = server.baseUrl();
 *   server.lastSmsCode(phone);                        // the SMS gateway's last code for a phone
 *   server.setUpdate("2.0.0", false, "说明");           // versioncheck offers an update (default: none)
 *   server.passportId(phone);                         // an account's id (a patient's IM id)
 *   server.topics();                                  // the consultation topics created
 *   server.notices(doctorPhone);                      // a doctor's notices, "title|content"
 *   server.patientLinks(doctorPhone, "张三", phone, 0); // a patient links from the patients' app
 *   server.patientUploads(doctorPhone, phone, "1", "女", "45"); // the linked patient uploads a record
 *   server.doctorJoins(adminPhone, phone, "李医生");      // a doctor joins the admin's group
 *   server.doctorSignsUp(phone, "李医生");               // another doctor's account
 *   server.patientInvited(doctorPhone, phone, "半月板损伤", "半月板修复术"); // a patient to activate
 *   server.stop();
 */
package server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackendServer {

    /** Answers one API call with its "data" (NO_DATA leaves the key out), or throws ApiError. */
    interface Handler {
        Object handle(Req r) throws Exception;
    }

    static final Object NO_DATA = new Object();

    /** An answer with a non-zero errno and its message. */
    static final class ApiError extends Exception {
        final int errno;

        ApiError(int errno, String msg) {
            super(msg);
            this.errno = errno;
        }
    }

    static final int ERR_PARAM = 1;
    static final int ERR_LOGIN = 2;
    static final int ERR_NOT_FOUND = 3;
    static final int ERR_DENIED = 4;

    /** One uploaded file part. */
    static final class Part {
        final String fileName;
        final byte[] bytes;

        Part(String fileName, byte[] bytes) {
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    /** One request: the query and body fields together, the file parts and the signed-in doctor. */
    static final class Req {
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, Part> files = new LinkedHashMap<>();
        final Map<String, String> replyHeaders = new HashMap<>();
        Store.Account doctor;

        /** The value, or null when absent or sent as the text "null". */
        String get(String name) {
            String v = params.get(name);
            return v == null || v.equals("null") ? null : v;
        }

        String get(String name, String fallback) {
            String v = get(name);
            return v != null ? v : fallback;
        }

        /** The value, refused with a message when missing or empty. */
        String need(String name) throws ApiError {
            String v = get(name);
            if (v == null || v.isEmpty()) {
                throw new ApiError(ERR_PARAM, "缺少参数" + name);
            }
            return v;
        }
    }

    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer mHttp;
    private final ExecutorService mPool;
    private final String mBaseUrl;
    private final Map<String, Handler> mRoutes = new HashMap<>();
    private final Map<String, Boolean> mOpenRoutes = new HashMap<>();
    // Files served back by path: uploads, pictures, the protocol page, the update package.
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();
    final Store store;

    private BackendServer() throws IOException {
        // Listens only on the loopback interface at a port the system picks, so only clients on
        // the same machine reach it, and each start gives a different base URL.
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mBaseUrl = "http://127.0.0.1:" + mHttp.getAddress().getPort();
        mPool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        mHttp.setExecutor(mPool);
        mHttp.createContext("/", this::exchange);
        store = new Store(this);
        AccountApi.register(this);
        PatientApi.register(this);
        GroupApi.register(this);
    }

    /** Starts a server on a free loopback port of 127.0.0.1. */
    public static BackendServer start() throws IOException {
        BackendServer server = new BackendServer();
        server.mHttp.start();
        return server;
    }

    /** "http://127.0.0.1:PORT", the value for Constant.DEPLOYMENT. */
    public String baseUrl() {
        return mBaseUrl;
    }

    public void stop() {
        mHttp.stop(0);
        mPool.shutdownNow();
    }

    /** The last code the SMS gateway sent to this phone, or null. */
    public String lastSmsCode(String phone) {
        synchronized (store) {
            return store.lastSms.get(phone);
        }
    }

    /** The account id of that phone (made when new): a patient's passport id, hiid and IM id. */
    public String passportId(String phone) {
        synchronized (store) {
            return store.account(phone).passportId;
        }
    }

    /** The consultation topics so far, oldest first: "title|the patient's name|number of pictures". */
    public List<String> topics() {
        synchronized (store) {
            List<String> out = new ArrayList<>();
            for (Store.Topic t : store.topics.values()) {
                Store.Patient p = store.patients.get(t.patientId);
                out.add(t.title + "|" + (p != null ? p.name : "") + "|" + t.pics.size());
            }
            return out;
        }
    }

    /** The doctor's notices, oldest first: "title|content" (content of those that have one). */
    public List<String> notices(String doctorPhone) {
        synchronized (store) {
            List<String> out = new ArrayList<>();
            for (Store.Notice n : store.account(doctorPhone).notices) {
                out.add(n.title + "|" + (n.ext != null && n.ext.get("content") != null ? n.ext.get("content") : ""));
            }
            return out;
        }
    }

    /**
     * Offers an update to clients older than version (null: no update, versioncheck has no data).
     * The package is a generated file served with its MD5 in its name, as DownloadService checks.
     */
    public void setUpdate(String version, boolean force, String... desc) {
        synchronized (store) {
            store.updateVersion = version;
            store.updateForce = force;
            store.updateDesc = desc;
            byte[] pack = version == null ? new byte[0] : makePackage(version);
            store.updateSize = pack.length;
            store.updateUrl = version == null ? null : serve(pack, "/download/doctor-" + version, ".apk");
        }
    }

    /** The download URL of the offered update, or null. */
    public String updateUrl() {
        synchronized (store) {
            return store.updateUrl;
        }
    }

    /**
     * The patients' side: a patient of that name and phone links to the doctor of doctorPhone (as
     * the patients' app does), daysAgo days back.
     */
    public void patientLinks(String doctorPhone, String name, String mobile, int daysAgo) {
        synchronized (store) {
            Store.Account d = store.doctor(doctorPhone);
            Store.Patient p = store.newPatient(d.did, name);
            p.connCreateAt = Store.now() - daysAgo * 86400L;
            store.link(d, p, mobile);
        }
    }

    /**
     * The patients' side: the linked patient of that phone uploads a record of type "1".."3"
     * (病历, 检查报告, 检验报告) with its sex ("男"/"女") and age; the doctor gets its notice.
     */
    public void patientUploads(String doctorPhone, String mobile, String type, String sex, String age) {
        synchronized (store) {
            Store.Account d = store.doctor(doctorPhone);
            for (Store.Patient p : store.patientsOf(d)) {
                if (p.linked && p.mobile.equals(mobile)) {
                    p.sex = "女".equals(sex) ? "2" : "1";
                    p.age = age;
                    Store.MedicalCase c = new Store.MedicalCase();
                    c.id = store.nextId();
                    c.type = type;
                    c.creater = "1";
                    String[] basic = {p.name, sex, age};
                    String[][] form = PatientApi.FORMS[Integer.parseInt(type)];
                    for (int i = 0; i < form.length; i++) {
                        Store.Item item = new Store.Item();
                        item.id = store.nextId();
                        item.name = form[i][0];
                        item.type = form[i][1];
                        item.user = i < basic.length;
                        item.value = item.user ? basic[i] : "3".equals(item.type) ? new ArrayList<>() : "";
                        c.items.add(item);
                    }
                    p.cases.add(c);
                    store.notice(d, type, "患者上传了" + PatientApi.TYPE_NAMES[Integer.parseInt(type)], Store.map(
                            "patient", store.noticePatient(p), "medical_case",
                            Store.map("medical_case_id", c.id, "disease", p.disease)));
                }
            }
        }
    }

    /** Another doctor, signed up with that phone and name, joins the group that the first doctor leads. */
    public void doctorJoins(String adminPhone, String phone, String name) {
        synchronized (store) {
            Store.Group g = store.ledGroup(store.doctor(adminPhone));
            Store.Account member = store.doctor(phone);
            member.name = name;
            g.members.add(member.did);
        }
    }

    /** A doctor signs up with that phone and name (as a first sign-in does: a profile and a group it leads). */
    public void doctorSignsUp(String phone, String name) {
        synchronized (store) {
            store.doctor(phone).name = name;
        }
    }

    /** The doctor has invited a patient by phone into the group it leads (as batch add does); not yet activated. */
    public void patientInvited(String doctorPhone, String mobile, String disease, String surgery) {
        synchronized (store) {
            store.invite(store.ledGroup(store.doctor(doctorPhone)), mobile, disease, surgery);
        }
    }

    /** The SMS gateway's log: one line for each message sent. */
    static void sms(String mobile, String text) {
        System.out.println("[backend stand-in] SMS to " + mobile + ": " + text);
    }

    void get(String path, boolean open, Handler h) {
        route("GET " + path, open, h);
    }

    void post(String path, boolean open, Handler h) {
        route("POST " + path, open, h);
    }

    private void route(String key, boolean open, Handler h) {
        mRoutes.put(key, h);
        mOpenRoutes.put(key, open);
    }

    /**
     * Keeps bytes under prefix + "-" + their MD5 + suffix and returns the full URL. The MD5 in the
     * name makes equal content share one path.
     */
    String serve(byte[] bytes, String prefix, String suffix) {
        String path = prefix + "-" + md5(bytes) + suffix;
        mFiles.put(path, bytes);
        return mBaseUrl + path;
    }

    void serveAt(String path, byte[] bytes) {
        mFiles.put(path, bytes);
    }

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String method = ex.getRequestMethod();
            String key = method + " " + path;
            Handler h = mRoutes.get(key);
            if (h != null) {
                Req r = parse(ex);
                answer(ex, key, h, r);
            } else if (method.equals("GET") && mFiles.containsKey(path)) {
                sendFile(ex, path, mFiles.get(path));
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void answer(HttpExchange ex, String key, Handler h, Req r) throws Exception {
        Map<String, Object> envelope = new LinkedHashMap<>();
        synchronized (store) {
            try {
                r.doctor = store.session(ex.getRequestHeaders().get("Cookie"));
                if (r.doctor == null && !mOpenRoutes.get(key)) {
                    throw new ApiError(ERR_LOGIN, "请先登录");
                }
                Object data = h.handle(r);
                envelope.put("errno", 0);
                envelope.put("msg", "");
                if (data != NO_DATA) {
                    envelope.put("data", data);
                }
            } catch (ApiError e) {
                envelope.put("errno", e.errno);
                envelope.put("msg", e.getMessage());
            }
        }
        for (Map.Entry<String, String> header : r.replyHeaders.entrySet()) {
            ex.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        // One line of JSON: HttpPostSimple reads only the first line.
        send(ex, 200, "application/json; charset=utf-8", JSON.writeValueAsBytes(envelope));
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            readForm(query, r.params, false);
        }
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (body.length > 0 && type != null) {
            if (type.toLowerCase().startsWith("multipart/")) {
                readMultipart(body, boundary(type), r);
            } else {
                readForm(new String(body, StandardCharsets.ISO_8859_1), r.params, true);
            }
        }
        return r;
    }

    /** Splits a=b&c=d; query values come unencoded, so only %XX is decoded there, '+' stays. */
    private static void readForm(String text, Map<String, String> out, boolean form) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(decode(name, form), decode(value, form));
        }
    }

    private static String decode(String s, boolean form) {
        try {
            String latin = new String(s.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            return URLDecoder.decode(form ? latin : latin.replace("+", "%2B"), "UTF-8");
        } catch (IllegalArgumentException | IOException e) {
            return s;
        }
    }

    private static String boundary(String contentType) {
        for (String piece : contentType.split(";")) {
            piece = piece.trim();
            if (piece.toLowerCase().startsWith("boundary=")) {
                String b = piece.substring(9);
                return b.startsWith("\"") ? b.substring(1, b.length() - 1) : b;
            }
        }
        return "";
    }

    /** Reads multipart/form-data: text parts into params (UTF-8), parts with a filename into files. */
    private static void readMultipart(byte[] body, String boundary, Req r) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int dataStart = headerEnd + 4;
            int dataEnd = Math.max(dataStart, next - 2); // CRLF before the next delimiter
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (name != null) {
                if (fileName != null) {
                    byte[] data = new byte[dataEnd - dataStart];
                    System.arraycopy(body, dataStart, data, 0, data.length);
                    r.files.put(name, new Part(fileName, data));
                } else {
                    r.params.put(name, new String(body, dataStart, dataEnd - dataStart, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String attribute(String headers, String name) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition")) {
                continue;
            }
            for (String piece : line.split(";")) {
                piece = piece.trim();
                if (piece.startsWith(name + "=")) {
                    String v = piece.substring(name.length() + 1);
                    return v.startsWith("\"") && v.length() > 1 ? v.substring(1, v.length() - 1) : v;
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Serves a file whole, or from a "Range: bytes=N-" offset with 206 (DownloadService resumes). */
    private void sendFile(HttpExchange ex, String path, byte[] data) throws IOException {
        String type = contentType(path);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) {
            send(ex, 200, type, data);
            return;
        }
        String[] bounds = range.substring(6).split("-", -1);
        int from = bounds[0].isEmpty() ? 0 : Integer.parseInt(bounds[0].trim());
        int to = bounds.length > 1 && !bounds[1].trim().isEmpty()
                ? Math.min(Integer.parseInt(bounds[1].trim()), data.length - 1) : data.length - 1;
        if (from >= data.length || from > to) {
            ex.getResponseHeaders().add("Content-Range", "bytes */" + data.length);
            send(ex, 416, type, new byte[0]);
            return;
        }
        byte[] part = new byte[to - from + 1];
        System.arraycopy(data, from, part, 0, part.length);
        ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        send(ex, 206, type, part);
    }

    private static String contentType(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".html")) {
            return "text/html; charset=utf-8";
        } else if (p.endsWith(".png")) {
            return "image/png";
        } else if (p.endsWith(".jpg") || p.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (p.endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        }
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        Headers headers = ex.getResponseHeaders();
        headers.set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A generated update package: a zip with a note and a block of data seeded by the version. */
    private static byte[] makePackage(String version) {
        // The result is a plain zip without a manifest or signature, so Android's package
        // installer would refuse it; only its size and MD5 behave like a real update package.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry("update.txt"));
                zip.write(("update package " + version + "\n").getBytes(StandardCharsets.UTF_8));
                zip.putNextEntry(new ZipEntry("data.bin"));
                byte[] block = new byte[256 * 1024];
                new Random(version.hashCode()).nextBytes(block);
                zip.write(block);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Comma lists as the client sends them ("12,15," or "a,b"), without empty entries. */
    static List<String> list(String text) {
        List<String> out = new ArrayList<>();
        if (text != null) {
            for (String s : text.split(",")) {
                if (!s.trim().isEmpty()) {
                    out.add(s.trim());
                }
            }
        }
        return out;
    }
}
