/*
 * Stand-in for the vendor's servers, which can't be had here: server config, member sign-in
 * (user info), anti-lost, auto update and downloads, kernel-module service, traffic upload and
 * usage statistics. Not the vendor's code: a small HTTP server on com.sun.net.httpserver that keeps
 * its state in memory and computes every answer from the request, in the forms the app parses.
 * Run: java stubs/StandInServer.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class StandInServer {

    /** One account of the sign-in service. */
    public static class Account {
        public String username, password, email, phone, imei;
        public int id, logins;
        public String localIp;
    }

    /** One program that the update service holds. */
    public static class Release {
        public String version, minVersion;
    }

    /** What one traffic upload carried. */
    public static class FlowRecord {
        public String imei;
        public long time;
        public Map<Integer, String> pkgs = new HashMap<>();
    }

    public static final String CONFIG_VERSION = "3";
    public static final String[] MODULE_ENTRIES = { "dalrotia_uid_stat.ko", "ip_tables.ko", "xt_owner.ko" };

    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    public final Map<String, String> channels = new ConcurrentHashMap<>();
    public final Map<String, String> userIds = new ConcurrentHashMap<>();
    public final Map<String, String> antiLostEmails = new ConcurrentHashMap<>();
    public final Map<String, String> backInfo = new ConcurrentHashMap<>();
    public final Map<String, Release> releases = new ConcurrentHashMap<>();
    /** Kernel version to the number of entries its module archive has. */
    public final Map<String, Integer> modules = new ConcurrentHashMap<>();
    /** Files of the resumable upload and download service, by name. */
    public final Map<String, byte[]> backups = new ConcurrentHashMap<>();
    /** Bytes the download service sends at most per request. */
    public static final int CHUNK = 0x100000;
    public final List<Map<String, String>> kernelUploads = new ArrayList<>();
    public final List<FlowRecord> flowRecords = new ArrayList<>();
    public final List<String> popularityRows = new ArrayList<>();
    public final List<String> dailyReports = new ArrayList<>();
    private int nextId = 1000;
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        StandInServer s = new StandInServer();
        s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stand-in server on 127.0.0.1:" + s.port());
    }

    public void start(int port) throws IOException {
        publish("com.dalrotia.netfilter", "0.7", "0.1");
        publish("com.dalrotia.cxgl.programmanage", "1.0", "0.1");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                reply(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Puts a release of the package on the update service; versions below minVersion must update. */
    public void publish(String pkg, String version, String minVersion) {
        Release r = new Release();
        r.version = version;
        r.minVersion = minVersion;
        releases.put(pkg, r);
    }

    /** Puts a module archive with the given number of entries on the kernel-module service. */
    public void publishModule(String kernelVersion, int entries) {
        modules.put(kernelVersion, entries);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        Map<String, String> p = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        parseQuery(ex.getRequestURI().getRawQuery(), p);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).trim(), p, files);
        } else if (body.length > 0) {
            parseQuery(new String(body, StandardCharsets.UTF_8), p);
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        if (path.startsWith("/download/")) {
            byte[] data = download(path.substring("/download/".length()));
            reply(ex, data == null ? 404 : 200, data == null ? new byte[0] : data);
            return;
        }
        String answer;
        switch (path) {
            case "/management/serverConfig.do": answer = serverConfig(p, "127.0.0.1:" + port()); break;
            case "/management/mobileUserInfo.do": answer = userInfo(p); break;
            case "/management/theftDeterrent.do": answer = antiLost(p); break;
            case "/management/autoUpdate.do": answer = autoUpdate(p, host); break;
            case "/management/uploadConfig.do": answer = uploadConfig(p, host); break;
            case "/management/uploadFlow.do": answer = uploadFlow(p, files); break;
            case "/management/mobileStat.do": answer = mobileStat(p); break;
            case "/management/backInfo.do": answer = backInfo(p); break;
            case "/management/backup.do":
                byte[] data = backup(p, files);
                reply(ex, data == null ? 404 : 200, data == null ? new byte[0] : data);
                return;
            default: reply(ex, 404, new byte[0]); return;
        }
        reply(ex, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    private String serverConfig(Map<String, String> p, String host) {
        if (!"getServerConfig".equals(p.get("method"))) {
            return "";
        }
        if (CONFIG_VERSION.equals(p.get("configversion"))) {
            return "2001";
        }
        return "<configs><config><ip data=\"" + host + "\"/><email data=\"service@" + host.split(":")[0]
                + "\"/><pwd data=\"\"/><phonenumber data=\"\"/><number data=\"\"/><serialnumber data=\"\"/>"
                + "<password data=\"\"/><version data=\"" + CONFIG_VERSION + "\"/></config></configs>";
    }

    private synchronized String userInfo(Map<String, String> p) {
        String method = String.valueOf(p.get("method"));
        String imei = p.get("imei");
        Account byImei = imei == null ? null : findByImei(imei);
        Account byName = p.get("username") == null ? null : accounts.get(p.get("username"));
        switch (method) {
            case "saveImei":
                if (isEmpty(imei) || isEmpty(p.get("channel"))) {
                    return "1001";
                }
                channels.put(imei, p.get("channel"));
                return "1002";
            case "getUserID":
                if (isEmpty(imei)) {
                    return "";
                }
                return userIds.computeIfAbsent(imei, k -> byImei != null ? String.valueOf(byImei.id) : String.valueOf(nextId++));
            case "login":
                if (byName == null || !byName.password.equals(p.get("password"))) {
                    return "sessionid=,error=1001,";
                }
                byName.logins++;
                return "sessionid=" + UUID.randomUUID().toString().replace("-", "") + ",error=1002,integral="
                        + (10 * byName.logins) + ",email=" + byName.email + ",phonenumber=" + byName.phone + ",";
            case "checkUsername":
                return byName == null ? "2002" : "2001";
            case "register":
                if (byImei != null || byName != null) {
                    return "2002";
                }
                if (!isEmpty(p.get("email")) && !isEmail(p.get("email"))) {
                    return "2004";
                }
                Account a = new Account();
                fill(a, p);
                a.id = nextId++;
                accounts.put(a.username, a);
                return "2003," + a.id;
            case "updateUserInfo":
                if (byImei == null || (byName != null && byName != byImei)) {
                    return "8001";
                }
                accounts.remove(byImei.username);
                fill(byImei, p);
                accounts.put(byImei.username, byImei);
                return "8002";
            case "checkPassword":
                return byImei != null && byImei.password.equals(p.get("password")) ? "5002" : "5001";
            case "changePassword":
                if (byImei == null || isEmpty(p.get("password"))) {
                    return "4001";
                }
                byImei.password = p.get("password");
                return "4002";
            case "changeMail":
                if (byImei == null || !isEmail(p.get("email"))) {
                    return "3001";
                }
                byImei.email = p.get("email");
                return "3002";
            case "changePhoneNumber":
                if (byImei == null || isEmpty(p.get("phonenumber"))) {
                    return "9001";
                }
                byImei.phone = p.get("phonenumber");
                return "9002";
            case "forgetMemberPassword":
                return byName != null && byName.email.equalsIgnoreCase(String.valueOf(p.get("email"))) ? "7002" : "7001";
            case "forgotPassword":
                Account owner = p.get("userimei") == null ? null : findByImei(p.get("userimei"));
                if (owner == null || isEmpty(p.get("password"))) {
                    return "6001";
                }
                owner.password = p.get("password");
                return "6002";
            case "sendLocalIp":
                if (byName == null || isEmpty(p.get("ipaddress"))) {
                    return "2001";
                }
                byName.localIp = p.get("ipaddress");
                return "2002";
            case "cancelLocalIp":
                if (byName == null || byName.localIp == null) {
                    return "2001";
                }
                byName.localIp = null;
                return "2002";
            case "requestRemoteAssist":
                Account remote = p.get("remotename") == null ? null : accounts.get(p.get("remotename"));
                if (remote == null || remote.localIp == null) {
                    return "2003";
                }
                return isEmpty(p.get("localip")) ? "2004" : "2006";
            default:
                return "";
        }
    }

    private String antiLost(Map<String, String> p) {
        String imei = p.get("imei");
        if ("bindMail".equals(p.get("method"))) {
            if (isEmpty(imei) || !isEmail(p.get("email"))) {
                return "7001";
            }
            antiLostEmails.put(imei, p.get("email"));
            return "7002";
        }
        if ("forgotDeterrentPassword".equals(p.get("method"))) {
            return imei != null && antiLostEmails.containsKey(imei) && !isEmpty(p.get("password")) ? "3002" : "3001";
        }
        return "";
    }

    private String autoUpdate(Map<String, String> p, String host) {
        String pkg = String.valueOf(p.get("packagename"));
        Release r = releases.get(pkg);
        String asked = p.get("version") == null ? "0" : p.get("version");
        int type = 0;
        if (r != null && compare(asked, r.minVersion) < 0) {
            type = 1;
        } else if (r != null && compare(asked, r.version) < 0) {
            type = 2;
        }
        String version = r == null ? asked : r.version;
        return "<programs><program><packagename data=\"" + pkg + "\"/><appnewversion data=\"" + version
                + "\"/><optionalupdate data=\"" + type + "\"/><appupdateurl data=\""
                + (type == 0 ? "" : "http://" + host + "/download/" + pkg + "-" + version + ".apk")
                + "\"/></program></programs>";
    }

    private String uploadConfig(Map<String, String> p, String host) {
        String kernel = p.get("kernel_version");
        synchronized (kernelUploads) {
            kernelUploads.add(new HashMap<>(p));
        }
        if (kernel == null || !modules.containsKey(kernel)) {
            return "-1";
        }
        return "http://" + host + "/download/modules-" + kernel + ".zip";
    }

    private String uploadFlow(Map<String, String> p, Map<String, byte[]> files) throws IOException {
        if (isEmpty(p.get("imei")) || files.isEmpty()) {
            return "0";
        }
        for (byte[] zip : files.values()) {
            ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(zip));
            if (zin.getNextEntry() == null) {
                return "0";
            }
            DataInputStream in = new DataInputStream(zin);
            FlowRecord record = new FlowRecord();
            record.imei = in.readUTF();
            record.time = in.readLong();
            int apps = in.readInt();
            for (int i = 0; i < apps; i++) {
                int uid = in.readInt();
                String pkg = in.readUTF();
                in.readInt();
                in.readInt();
                int rows = in.readInt();
                for (int j = 0; j < rows; j++) {
                    in.readInt();
                    in.readLong();
                    in.readLong();
                }
                record.pkgs.put(uid, pkg);
            }
            if (!record.imei.equals(p.get("imei"))) {
                return "0";
            }
            synchronized (flowRecords) {
                flowRecords.add(record);
            }
        }
        return "1";
    }

    private String mobileStat(Map<String, String> p) {
        String method = String.valueOf(p.get("method"));
        if (method.equals("uploadPopularity")) {
            String data = p.get("data");
            if (isEmpty(data)) {
                return "2001";
            }
            List<String> rows = new ArrayList<>();
            for (String row : data.split(";")) {
                String[] cols = row.split(",");
                if (cols.length < 2 || !cols[0].matches("\\d+") || !cols[1].matches("\\d+")) {
                    return "2001";
                }
                rows.add(row);
            }
            synchronized (popularityRows) {
                popularityRows.addAll(rows);
            }
            return "2000";
        }
        if (method.equals("sendEveryDay")) {
            if (isEmpty(p.get("userid"))) {
                return "2001";
            }
            synchronized (dailyReports) {
                dailyReports.add(p.get("userid"));
            }
            return "2000";
        }
        return "2001";
    }

    /**
     * Resumable transfers: isLength=true asks the stored length of fileName (upload: 0 when there
     * is none; download: -1); an upload chunk is written at position (isNewUpload=true at 0 starts
     * the file anew) and answered with the new length; a download answers up to CHUNK bytes from
     * position.
     */
    private synchronized byte[] backup(Map<String, String> p, Map<String, byte[]> files) {
        String name = p.get("fileName");
        if (isEmpty(name)) {
            return null;
        }
        boolean upload = "upload".equals(p.get("method"));
        byte[] stored = backups.get(name);
        if ("true".equals(p.get("isLength"))) {
            long length = stored != null ? stored.length : upload ? 0 : -1;
            return String.valueOf(length).getBytes(StandardCharsets.UTF_8);
        }
        int position = p.get("position") == null ? 0 : Integer.parseInt(p.get("position"));
        if (upload) {
            if (files.isEmpty() || (stored == null && position > 0) || (stored != null && position > stored.length)) {
                return null;
            }
            byte[] chunk = files.values().iterator().next();
            if (stored == null || ("true".equals(p.get("isNewUpload")) && position == 0)) {
                stored = new byte[0];
            }
            byte[] joined = java.util.Arrays.copyOf(stored, position + chunk.length);
            System.arraycopy(chunk, 0, joined, position, chunk.length);
            backups.put(name, joined);
            return String.valueOf(joined.length).getBytes(StandardCharsets.UTF_8);
        }
        if (stored == null || position > stored.length) {
            return null;
        }
        return java.util.Arrays.copyOfRange(stored, position, Math.min(stored.length, position + CHUNK));
    }

    private String backInfo(Map<String, String> p) {
        if (isEmpty(p.get("imei")) || p.get("status") == null) {
            return "";
        }
        backInfo.put(p.get("imei"), p.get("status"));
        return p.get("status");
    }

    private byte[] download(String name) throws IOException {
        if (name.startsWith("modules-") && name.endsWith(".zip")) {
            String kernel = name.substring("modules-".length(), name.length() - 4);
            Integer entries = modules.get(kernel);
            if (entries == null) {
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            for (int i = 0; i < entries; i++) {
                // Each entry holds one line of text rather than a kernel module binary, so insmod
                // could not load it on a device. Entry names cycle through MODULE_ENTRIES, and
                // from the fourth entry on the index is added as a suffix; for example, 4 entries
                // give dalrotia_uid_stat.ko, ip_tables.ko, xt_owner.ko and dalrotia_uid_stat.ko.3.
                zip.putNextEntry(new ZipEntry(MODULE_ENTRIES[i % MODULE_ENTRIES.length] + (i < MODULE_ENTRIES.length ? "" : "." + i)));
                zip.write(("module " + MODULE_ENTRIES[i % MODULE_ENTRIES.length] + " for kernel " + kernel + "\n").getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            zip.close();
            return bytes.toByteArray();
        }
        if (name.endsWith(".apk")) {
            for (Map.Entry<String, Release> r : releases.entrySet()) {
                if (name.equals(r.getKey() + "-" + r.getValue().version + ".apk")) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    ZipOutputStream zip = new ZipOutputStream(bytes);
                    // The package is a zip with one plain-text entry named AndroidManifest.xml. It
                    // is unsigned and has none of the binary manifest or code that a real APK
                    // holds, so the Android package installer would refuse it.
                    zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
                    zip.write(("package " + r.getKey() + " version " + r.getValue().version).getBytes(StandardCharsets.UTF_8));
                    zip.closeEntry();
                    zip.close();
                    return bytes.toByteArray();
                }
            }
        }
        return null;
    }

    private Account findByImei(String imei) {
        for (Account a : accounts.values()) {
            if (imei.equals(a.imei)) {
                return a;
            }
        }
        return null;
    }

    private static void fill(Account a, Map<String, String> p) {
        a.username = p.get("username");
        a.password = p.get("password");
        a.phone = p.get("phonenumber") == null ? "" : p.get("phonenumber");
        a.email = p.get("email") == null ? "" : p.get("email");
        a.imei = p.get("imei");
    }

    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int u = i < x.length && x[i].matches("\\d+") ? Integer.parseInt(x[i]) : 0;
            int v = i < y.length && y[i].matches("\\d+") ? Integer.parseInt(y[i]) : 0;
            if (u != v) {
                return Integer.compare(u, v);
            }
        }
        return 0;
    }

    static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    static boolean isEmail(String s) {
        return s != null && s.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    }

    static void parseQuery(String query, Map<String, String> into) {
        if (query == null) {
            return;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** Splits a multipart body into its fields and files. */
    static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> files) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int dataEnd = next - 2 >= headersEnd + 4 ? next - 2 : next;
            byte[] data = java.util.Arrays.copyOfRange(body, headersEnd + 4, dataEnd);
            String name = attr(headers, "name");
            String fileName = attr(headers, "filename");
            if (fileName != null) {
                files.put(fileName, data);
            } else if (name != null) {
                fields.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String headers, String key) {
        int i = headers.indexOf(" " + key + "=\"");
        if (i < 0) {
            i = headers.indexOf(";" + key + "=\"");
        }
        if (i < 0) {
            return null;
        }
        int s = i + key.length() + 3;
        return headers.substring(s, headers.indexOf('"', s));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void reply(HttpExchange ex, int code, byte[] data) throws IOException {
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(data);
            out.close();
        }
        ex.close();
    }
}
