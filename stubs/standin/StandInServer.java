package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's cloud server, which can't be had here: a plain HTTP server on 127.0.0.1
 * (one per process, on a free port) with in-memory state: one account, its cameras, groups,
 * tariffs and, per camera, alerts and the hours that have a recording. It answers the
 * mobile.php?request=… calls of MobileAPI (under /api/), the v1/stream/nvrmap and url_rtmp calls
 * of ServiceAPI and the alerts' thumbnails with answers computed from that state (other accounts
 * have only public cameras); errors are raw {"code":…,"message":…} bodies, except where the app shows the
 * answer itself (camera edits, adding an RTSP camera), which get the message text.
 * The cameras' stills (v1/stream/thumb) are black images of the camera's resolution times the scale.
 * It also gives the player's stream addresses and the cloud id and server of two-way audio, whose
 * talk port it listens on.
 * mobile.php calls other than get_auth_token need "Authorization: Bearer <access token>".
 * A tariff change is a paid service and the account is unpaid; only the tests can set it paid.
 * It also plays the cameras (devices, not rebuilt): on port 80 of a loopback address, which the
 * cameras' URLs name, /tcp/{serial}/cgi-bin/… checks the tri-signature of the camera's credentials
 * as the cloud knows them, then the camera itself asks for HTTP digest auth with its own login and
 * keeps its configuration, firmware version and SD card; /vendordemo/flash.php lists the firmware
 * builds and flashes one onto a camera.
 */
public final class StandInServer {
    public static final String LOGIN = "viewer@mail.example";
    public static final String PASSWORD = "secret-1";
    public static final int UID = 1042;
    /** The licence in force on the server: newer than the one a new user has accepted ("1.0.0"). */
    public static final String LICENSE_VERSION = "1.1.0";
    private static final long ACCESS_TTL = 3600_000L, REFRESH_TTL = 30 * 86400_000L, HOUR = 3600_000L;
    private static final TimeZone SERVER_ZONE = TimeZone.getTimeZone("Europe/Moscow");
    private static final List<String> EDITABLE = Arrays.asList("name", "latitude", "longitude", "address",
            "pub_flag", "cloud_sync", "time_scheduler_alarm", "enable_scheduler_alarm");
    private static final List<String> PTZ_ACTIONS = Arrays.asList("zoomin", "zoomout", "up", "down", "left", "right", "stop");
    private static StandInServer instance;

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final Map<String, Long> accessTokens = new HashMap<>(), refreshTokens = new HashMap<>();
    private final List<Map<String, Object>> cameras = new ArrayList<>(), groups = new ArrayList<>(), tariffs = new ArrayList<>();
    /** Per devcode: alerts as {detect ms, end ms, who code}; hours with a recording as hour starts. */
    private final Map<String, List<long[]>> alerts = new HashMap<>();
    private final Map<String, TreeSet<Long>> hours = new HashMap<>();
    /** Serials in the cloud but on no camera of this account: serial -> {model, Ethernet port, code}. */
    private final Map<String, Object[]> spareDevices = new HashMap<>();
    private final Map<String, Object> account = new LinkedHashMap<>();
    /** Public cameras of other accounts: on everyone's map, in no list of this account. */
    private final List<Map<String, Object>> othersPublic = new ArrayList<>();
    /** Bytes of sound received per cloud id on talkServer. */
    private final Map<String, Integer> talks = new HashMap<>();
    private final ServerSocket talkServer = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
    private int nextId;
    boolean paid;
    /** The cameras themselves by serial, made on first contact from the cloud's record; the digest nonces given. */
    private final Map<String, Device> devices = new HashMap<>();
    private final Set<String> nonces = new HashSet<>();
    private final String cameraHost;
    /** The firmware builds the firmware host offers: name, date, unixUTC, oldest first. */
    private static final String[][] FIRMWARE = {{"2.800.0000000.25.R", "2021-03-02", "1614643200"},
            {"2.800.0000000.31.R", "2022-06-14", "1655164800"}};
    /** The Wi-Fi networks around the cameras: SSID, key. */
    private static final String[][] WIFI = {{"HomeNet", "home-pass-1"}, {"Cafe Free", ""}};

    private StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        HttpServer cameras = cameraServer();
        cameras.createContext("/", this::handle);
        cameras.start();
        cameraHost = cameras.getAddress().getHostString();
        Thread talk = new Thread(this::listenForTalks, "StandInTalks");
        talk.setDaemon(true);
        talk.start();
        reset();
    }

    /** Port 80 of the first loopback address where it is free (other test runs may hold one). */
    private static HttpServer cameraServer() throws IOException {
        for (int last = 1; ; last++) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0." + last, 80), 0);
            } catch (BindException e) {
                if (last == 254 || !String.valueOf(e.getMessage()).contains("in use")) {
                    throw new IOException("Port 80 of the loopback addresses can't be had: run as root or lower "
                            + "net.ipv4.ip_unprivileged_port_start to 80", e);
                }
            }
        }
    }

    public static synchronized StandInServer get() {
        if (instance == null) {
            try {
                instance = new StandInServer();
            } catch (IOException e) {
                throw new IllegalStateException("The stand-in server can't start", e);
            }
        }
        return instance;
    }

    /** The server's address with the given path, e.g. url("api/"). */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    /** Back to the first state: the account unpaid, no session, three cameras, recent alerts and records. */
    public synchronized void reset() {
        paid = false;
        accessTokens.clear();
        refreshTokens.clear();
        cameras.clear();
        groups.clear();
        tariffs.clear();
        alerts.clear();
        hours.clear();
        talks.clear();
        nextId = 1004;
        devices.clear();
        nonces.clear();
        account.clear();
        put(account, "balance", "150.50", "lastDiscountDate", String.valueOf(System.currentTimeMillis() / 1000 - 86400),
                "login", LOGIN, "email", LOGIN, "address", "1 Example Street", "phone", "+70000000000");
        tariffs.add(tariff("2", "Online", "0", "0"));
        tariffs.add(tariff("7", "Archive 7 days", "7", "10"));
        tariffs.add(tariff("19", "Light", "3", "5"));
        groups.add(put(new LinkedHashMap<>(), "group_id", "1", "group_name", "Home", "parent", "0"));
        groups.add(put(new LinkedHashMap<>(), "group_id", "2", "group_name", "Yard side", "parent", "1"));
        groups.add(put(new LinkedHashMap<>(), "group_id", "3", "group_name", "Office", "parent", "0"));
        cameras.add(put(camera("c1001", "Hall", "7J0AA0001", "7", "1"), "cam_type", 0));
        cameras.add(camera("c1002", "Yard", "7J0AA0002", "19", "2"));
        cameras.add(put(camera("c1003", "Gate", "7J0AA0003", "2", ""), "pzt", "1", "pub_flag", "1",
                "latitude", "55.7512", "longitude", "37.6184", "address", "Red Square"));
        othersPublic.clear();
        othersPublic.add(put(camera("c2001", "Embankment", "7J0CC0001", "2", ""), "userid", "2077", "pub_flag", "1",
                "latitude", "59.9398", "longitude", "30.3146", "address", "Palace Embankment"));
        device("7J0AA0002").sdCard = null; // the Yard camera has no SD card
        spareDevices.put("7J0BB0001", new Object[]{"IPC-C22EP", 1, 200});
        spareDevices.put("7J0BB0002", new Object[]{"IPC-A22", 0, 201});
        long now = System.currentTimeMillis();
        Calendar day = Calendar.getInstance(SERVER_ZONE);
        day.setTimeInMillis(now);
        day.add(Calendar.DATE, -2);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        for (String devcode : Arrays.asList("c1001", "c1002")) {
            for (long hour = day.getTimeInMillis(); hour < now; hour += HOUR) {
                addRecordedHour(devcode, hour);
                long detect = hour + 15 * 60_000L;
                int[] who = {0, 5, 6};
                // ended over two minutes ago: older than the alert a test adds two minutes back
                if (hour / HOUR % 5 == 0 && detect + 180_000 < now) {
                    addAlert(devcode, detect, detect + 40_000, who[(int) (hour / HOUR % 3)]);
                }
            }
        }
    }

    synchronized void addAlert(String devcode, long detectMs, long endMs, int who) {
        alerts.computeIfAbsent(devcode, d -> new ArrayList<>()).add(new long[]{detectMs, endMs, who});
    }

    /** A value of a camera, or of its permissions for a key "permissions.<name>". */
    @SuppressWarnings("unchecked")
    synchronized void setCameraValue(String devcode, String key, Object value) {
        Map<String, Object> camera = find(cameras, "devcode", devcode);
        if (key.startsWith("permissions.")) ((Map<String, Object>) camera.get("permissions")).put(key.substring(12), value);
        else camera.put(key, value);
    }

    synchronized void addRecordedHour(String devcode, long hourStartMs) {
        hours.computeIfAbsent(devcode, d -> new TreeSet<>()).add(hourStartMs);
    }

    /** A field of the account (balance, feedback, …). */
    public synchronized Object account(String key) {
        return account.get(key);
    }

    /** Sets a field of the account; null leaves it out of the answers. */
    public synchronized void setAccount(String key, Object value) {
        account.put(key, value);
    }

    private Map<String, Object> tariff(String id, String name, String days, String cost) {
        return put(new LinkedHashMap<>(), "tariff_id", id, "activeu", "1", "extra_limit_cost", "1.5",
                "tariff_dvr_limit", days, "tariff_name", name, "tariff_cost", cost, "tariff_length", 30,
                "tariff_cost_length", cost, "tariff_desc", name + ", " + days + " days of archive",
                "bitrate_max", "4096", "bitrate_a_max", 128, "broascast_available", 1, "currency", "KZT");
    }

    private Map<String, Object> camera(String devcode, String name, String serial, String tariffId, String groupId) {
        String days = String.valueOf(find(tariffs, "tariff_id", tariffId).get("tariff_dvr_limit"));
        Map<String, Object> group = find(groups, "group_id", groupId);
        Map<String, Object> permissions = put(new LinkedHashMap<>(), "arch_watch", "1", "live_watch", "1",
                "live_ptz", "1", "live_radio", "1", "dev_edit", "1", "dev_del", "1");
        return put(new LinkedHashMap<>(), "devcode", devcode, "userid", String.valueOf(UID), "timezone", "Europe/Moscow",
                "stream_type", "4", "url", "rtsp://admin:admin1@" + cameraHost + "/" + serial, "name", name, "pzt", "0",
                "pzt_port", "0", "pzt_url", "", "sound", "1", "url2", "rtsp://admin:admin1@" + cameraHost + "/" + serial + "/sub",
                "radio", "1", "dahua_serial", serial, "status", 1, "storage_server", "127.0.0.1", "tariff_active", 1,
                "primary_res", "1920x1080", "group_id", groupId, "group_name", group == null ? "" : group.get("group_name"),
                "tariff_id", tariffId, "current_tariff_id", tariffId, "dvr_limit", String.valueOf(Integer.parseInt(days) * 1440),
                "send_push_alarm", "1", "send_push_status", "1", "cloud_sync", "0", "alarm_filter", "",
                "storage_domain", "127.0.0.1", "secondary_res", "640x360", "stream_info", "", "proxy_domain", "127.0.0.1",
                "cam_type", 1, "tariff_arch_depth", Integer.parseInt(days), "latitude", "", "longitude", "", "address", "",
                "smart_detection", "1", "permissions", permissions, "pub_flag", "0",
                "enable_scheduler_alarm", "0", "time_scheduler_alarm", "[]");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> form = type != null && type.startsWith("application/x-www-form-urlencoded")
                    ? parse(body) : new HashMap<>();
            String path = exchange.getRequestURI().getPath();
            Object[] reply;
            synchronized (this) {
                if (path.equals("/api/mobile.php")) {
                    String auth = exchange.getRequestHeaders().getFirst("Authorization");
                    reply = "get_auth_token".equals(query.get("request")) ? signIn(form, body)
                            : auth == null || !valid(accessTokens, auth.replaceFirst("^Bearer ", ""))
                            ? error(401, "Unauthorized: sign in again")
                            : mobile(query.get("request"), query, form, body);
                } else if (path.startsWith("/tcp/")) {
                    reply = cameraCgi(exchange, path.substring("/tcp/".length()).split("/"), query);
                } else if (path.equals("/vendordemo/flash.php")) {
                    reply = flash(query.get("method"), body);
                } else if (path.startsWith("/v1/stream/url_rtmp/")) {
                    reply = rtmpUrl(path.substring("/v1/stream/url_rtmp/".length()));
                } else if (path.startsWith("/v1/stream/thumb/")) {
                    reply = thumb(path.substring("/v1/stream/thumb/".length()).split("/"));
                } else if (path.startsWith("/v1/stream/nvrmap/")) {
                    reply = nvrmap(path.substring("/v1/stream/nvrmap/".length()).split("/"));
                } else if (path.startsWith("/v1/stream/thumb_alarm/")) {
                    reply = thumbAlarm(path.split("/"));
                } else if (path.matches("/v[12]/(stream/url_\\w+|camera/get_cloud_\\w+)/.+")) {
                    reply = stream(path.substring(1).split("/"));
                } else {
                    reply = error(404, "Not found");
                }
            }
            boolean image = reply[1] instanceof byte[];
            byte[] bytes = image ? (byte[]) reply[1] : String.valueOf(reply[1]).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", image ? "image/png"
                    : (path.startsWith("/tcp/") ? "text/plain" : "application/json") + "; charset=utf-8");
            exchange.sendResponseHeaders((Integer) reply[0], bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private Object[] signIn(Map<String, String> form, String body) {
        if (form.containsKey("refresh_token")) {
            if (!valid(refreshTokens, form.get("refresh_token"))) return error(401, "The refresh token is not valid");
        } else {
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            if (!LOGIN.equals(text(request, "login")) || !PASSWORD.equals(text(request, "password"))) {
                return error(401, "Wrong login or password");
            }
        }
        long now = System.currentTimeMillis();
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        accessTokens.put(access, now + ACCESS_TTL);
        refreshTokens.put(refresh, now + REFRESH_TTL);
        return ok(put(new LinkedHashMap<>(), "Licenseversion", LICENSE_VERSION, "status", 1, "refresh_token", refresh,
                "uid", UID, "access_token", access, "expire", (now + ACCESS_TTL) / 1000));
    }

    private Object[] mobile(String request, Map<String, String> query, Map<String, String> form, String body) {
        switch (String.valueOf(request)) {
            case "dev_and_groups":
                return ok(put(new LinkedHashMap<>(), "cams", cameras, "groups", groups, "tariff", tariffs));
            case "profile":
                return ok(put(new LinkedHashMap<>(), "login", account.get("login"), "email", account.get("email"),
                        "address", account.get("address"), "phone", account.get("phone")));
            case "account": {
                int allCost = 0;
                for (Map<String, Object> camera : cameras) {
                    allCost += Integer.parseInt((String) find(tariffs, "tariff_id", camera.get("tariff_id")).get("tariff_cost"));
                }
                return ok(put(new LinkedHashMap<>(), "balance", account.get("balance"),
                        "lastDiscountDate", account.get("lastDiscountDate"), "allcost", String.valueOf(allCost)));
            }
            case "dev_edit":
                return editCamera(form);
            case "dev_info": {
                Map<String, Object> camera = find(cameras, "devcode", query.get("devcode"));
                if (camera == null) return error(404, "Camera not found");
                Map<String, Object> info = new LinkedHashMap<>();
                for (String flag : query.keySet()) {
                    if (!flag.equals("request") && !flag.equals("devcode")) info.put(flag, camera.getOrDefault(flag, ""));
                }
                return ok(put(new LinkedHashMap<>(), "success", info));
            }
            case "dev_del": {
                Map<String, Object> camera = find(cameras, "devcode", form.get("devcode"));
                if (camera == null) return error(404, "Camera not found");
                cameras.remove(camera);
                alerts.remove(form.get("devcode"));
                hours.remove(form.get("devcode"));
                return ok(put(new LinkedHashMap<>(), "success", "Camera deleted"));
            }
            case "dev_togroup_add": {
                JsonObject move = JsonParser.parseString(body).getAsJsonObject();
                Map<String, Object> camera = find(cameras, "devcode", text(move, "devcode"));
                String groupId = text(move, "group_id");
                Map<String, Object> group = find(groups, "group_id", groupId);
                if (camera == null) return error(404, "Camera not found");
                if (group == null && !"-1".equals(groupId)) return error(404, "Group not found");
                put(camera, "group_id", group == null ? "" : groupId, "group_name", group == null ? "" : group.get("group_name"));
                return ok(put(new LinkedHashMap<>(), "success", "Camera moved"));
            }
            case "dev_group_add": {
                String parent = form.getOrDefault("parent", "");
                parent = parent.isEmpty() ? "0" : parent;
                if (form.getOrDefault("name", "").trim().isEmpty()) return error(400, "The group needs a name");
                if (!parent.equals("0") && find(groups, "group_id", parent) == null) return error(404, "Parent group not found");
                String id = String.valueOf(nextId++);
                groups.add(put(new LinkedHashMap<>(), "group_id", id, "group_name", form.get("name").trim(), "parent", parent));
                return ok(put(new LinkedHashMap<>(), "success", "Group created", "group_id", id));
            }
            case "dev_group_del": {
                Map<String, Object> group = find(groups, "group_id", form.get("id"));
                if (group == null) return error(404, "Group not found");
                if (find(groups, "parent", form.get("id")) != null) return error(400, "The group has subgroups");
                groups.remove(group);
                for (Map<String, Object> camera : cameras) {
                    if (form.get("id").equals(camera.get("group_id"))) put(camera, "group_id", "", "group_name", "");
                }
                return ok(put(new LinkedHashMap<>(), "success", "Group deleted"));
            }
            case "check_cam": {
                String serial = form.getOrDefault("serial", "");
                if (find(cameras, "dahua_serial", serial) != null) return error(400, "This camera is already added to your account");
                Object[] device = spareDevices.get(serial);
                if (device == null) return error(404, "No camera with this serial number is known");
                return ok(put(new LinkedHashMap<>(), "model", device[0], "modelHasEthernetPort", device[1], "code", device[2]));
            }
            case "adddev": {
                String url = form.getOrDefault("url", "");
                if (!String.valueOf(UID).equals(form.get("uid"))) return message(403, "Wrong user");
                if (!url.startsWith("rtsp://") || url.length() <= "rtsp://".length()) return message(400, "Not an RTSP address");
                if (find(cameras, "url", url) != null) return message(400, "A camera with this address is already added");
                Map<String, Object> camera = camera("c" + nextId, "RTSP camera " + nextId++, "", "2", "");
                // offline: nothing here reaches the address to see the camera
                cameras.add(put(camera, "url", url, "url2", "", "stream_type", "1", "smart_detection", "0", "status", 0));
                return ok(put(new LinkedHashMap<>(), "success", "Camera added", "devcode", camera.get("devcode")));
            }
            case "add_dev_by_sn": {
                String serial = form.getOrDefault("serial", "");
                Object[] device = spareDevices.get(serial);
                if (find(cameras, "dahua_serial", serial) != null) {
                    return ok(put(new LinkedHashMap<>(), "danger", "This camera is already added to your account"));
                }
                if (device == null) return ok(put(new LinkedHashMap<>(), "danger", "No camera with this serial number is known"));
                String url = "rtsp://" + form.get("login") + ":" + form.get("password") + "@" + cameraHost + "/" + serial;
                Map<String, Object> camera = camera("c" + nextId++, String.valueOf(device[0]), serial, "2", "");
                cameras.add(put(camera, "url", url, "url2", url + "/sub"));
                return ok(put(new LinkedHashMap<>(), "success", camera.get("devcode")));
            }
            case "pubDevices": {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map<String, Object> camera : withOthersPublic()) {
                    if ("1".equals(camera.get("pub_flag"))) {
                        list.add(put(new LinkedHashMap<>(), "name", camera.get("name"), "devcode", camera.get("devcode"),
                                "url", camera.get("url"), "lat", camera.get("latitude"), "lon", camera.get("longitude"),
                                "adress", camera.get("address"), "status", camera.get("status")));
                    }
                }
                return ok(list);
            }
            case "ptz": {
                Map<String, Object> camera = find(cameras, "devcode", form.get("dev"));
                if (camera == null) return error(404, "Camera not found");
                if (!"1".equals(camera.get("pzt")) || !PTZ_ACTIONS.contains(form.get("action"))) {
                    return error(400, "The camera can't do " + form.get("action"));
                }
                camera.put("ptz_action", form.get("action"));
                return ok(put(new LinkedHashMap<>(), "success", form.get("action")));
            }
            case "attention_remove_array": {
                int removed = 0;
                JsonObject list = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("attention_list");
                for (Map.Entry<String, JsonElement> camera : list.entrySet()) {
                    for (JsonElement pair : camera.getValue().getAsJsonArray()) {
                        long detect = pair.getAsJsonArray().get(0).getAsLong() / 1_000_000;
                        List<long[]> cameraAlerts = alerts.getOrDefault(camera.getKey(), new ArrayList<>());
                        for (Iterator<long[]> it = cameraAlerts.iterator(); it.hasNext(); ) {
                            if (it.next()[0] == detect) {
                                it.remove();
                                removed++;
                            }
                        }
                    }
                }
                return removed == 0 ? error(404, "No such alert") : ok(put(new LinkedHashMap<>(), "success", removed));
            }
            case "editDeviceToken":
                if (form.getOrDefault("token", "").isEmpty()) return error(400, "No token");
                put(account, "push_token", form.get("token"), "huawei", form.get("huawei"));
                return ok(put(new LinkedHashMap<>(), "success", "Token saved"));
            case "feedback":
                if (form.getOrDefault("feedback", "").trim().isEmpty()) return error(400, "The feedback is empty");
                put(account, "feedback", form.get("feedback"));
                return ok(put(new LinkedHashMap<>(), "success", "Feedback received"));
            default:
                return error(404, "Unknown request " + request);
        }
    }

    private Object[] editCamera(Map<String, String> form) {
        Map<String, Object> camera = find(cameras, "devcode", form.get("devcode"));
        if (camera == null) return message(404, "Camera not found");
        if (form.containsKey("name") && form.get("name").trim().isEmpty()) return message(400, "The name can't be empty");
        if (form.containsKey("tariff")) {
            Map<String, Object> tariff = find(tariffs, "tariff_id", form.get("tariff"));
            if (tariff == null) return message(404, "Tariff not found");
            if (!paid) return message(402, "Payment required: top up the balance to change the tariff");
            int days = Integer.parseInt((String) tariff.get("tariff_dvr_limit"))
                    + Integer.parseInt(form.getOrDefault("extra_limit_select", "0"));
            put(camera, "tariff_id", form.get("tariff"), "current_tariff_id", form.get("tariff"),
                    "dvr_limit", String.valueOf(days * 1440), "tariff_arch_depth", days);
        }
        for (String field : EDITABLE) {
            if (form.containsKey(field)) camera.put(field, form.get(field));
        }
        return message(200, "Saved");
    }

    private List<Map<String, Object>> withOthersPublic() {
        List<Map<String, Object>> all = new ArrayList<>(cameras);
        all.addAll(othersPublic);
        return all;
    }

    /** The base of a camera's live RTMP stream (plain text) on its storage server; the app adds "/devcode". */
    private Object[] rtmpUrl(String devcode) {
        Map<String, Object> camera = find(withOthersPublic(), "devcode", devcode);
        return camera == null ? error(404, "Camera not found") : new Object[]{200, "rtmp://" + camera.get("storage_server") + "/live"};
    }

    /**
     * The player's addresses as text: v1/stream/url_rtmp|url_hls/{devcode} (live, on the camera's
     * storage server), v2/stream/url_dvr_hds/{devcode}/{start s}/{length s} (archive, "//…" for the
     * app to prefix, only with an archive tariff), v1/camera/get_cloud_id/{devcode} (the serial) and
     * v1/camera/get_cloud_server/{cloud id} (this machine's talk port, see talks()).
     */
    private Object[] stream(String[] parts) {
        Map<String, Object> camera = find(cameras, parts[2].equals("get_cloud_server") ? "dahua_serial" : "devcode", parts[3]);
        if (camera == null) return error(404, "Camera not found");
        Object server = camera.get("storage_server");
        switch (parts[2]) {
            case "url_hls":
                return new Object[]{200, "http://" + server + ":8080/api/v1/stream/hls/" + parts[3]};
            case "url_dvr_hds":
                if ("0".equals(find(tariffs, "tariff_id", camera.get("tariff_id")).get("tariff_dvr_limit"))) {
                    return error(403, "The tariff has no archive");
                }
                return new Object[]{200, "//" + camera.get("storage_domain") + "/api/v2/stream/" + parts[3] + "/dvr/"
                        + parts[4] + "/" + parts[5] + "/index.m3u8"};
            case "get_cloud_id":
                return new Object[]{200, camera.get("dahua_serial")};
            case "get_cloud_server":
                return new Object[]{200, "127.0.0.1:" + talkServer.getLocalPort()};
            default:
                return error(404, "Not found");
        }
    }

    /** The PTZ action the camera carries out: the last one sent ("stop" when it stands), or null. */
    public synchronized Object ptzAction(String devcode) {
        return find(cameras, "devcode", devcode).get("ptz_action");
    }

    /** Sets one of the account's permissions on a camera ("0" forbids). */
    @SuppressWarnings("unchecked")
    public synchronized void setPermission(String devcode, String name, String value) {
        ((Map<String, Object>) find(cameras, "devcode", devcode).get("permissions")).put(name, value);
    }

    /** What the app's talk connections sent after their first line, per cloud id. */
    public synchronized Map<String, Integer> talks() {
        return new HashMap<>(talks);
    }

    /** The talk port: per connection, a cloud id line and then PCM, kept until the connection ends. */
    private void listenForTalks() {
        while (true) {
            try (Socket socket = talkServer.accept(); InputStream in = socket.getInputStream()) {
                StringBuilder cloudId = new StringBuilder();
                for (int c = in.read(); c != '\n' && c != -1; c = in.read()) cloudId.append((char) c);
                byte[] sound = in.readAllBytes();
                synchronized (this) {
                    talks.merge(cloudId.toString(), sound.length, Integer::sum);
                }
            } catch (IOException e) {
                if (talkServer.isClosed()) return;
            }
        }
    }

    /** {devcode} → the hours with a recording, {"year":{"month":{"day":["hour",…]}}} in Moscow time;
     *  {devcode}/{start}/{end} (minutes) → the alerts detected then as rising and falling edges. */
    private Object[] nvrmap(String[] parts) {
        if (find(cameras, "devcode", parts[0]) == null) return error(404, "Camera not found");
        if (parts.length == 1) {
            Map<String, Map<String, Map<String, List<String>>>> years = new TreeMap<>();
            Calendar calendar = Calendar.getInstance(SERVER_ZONE);
            for (long hour : hours.getOrDefault(parts[0], new TreeSet<>())) {
                calendar.setTimeInMillis(hour);
                years.computeIfAbsent(String.valueOf(calendar.get(Calendar.YEAR)), y -> new TreeMap<>())
                        .computeIfAbsent(String.valueOf(calendar.get(Calendar.MONTH) + 1), m -> new TreeMap<>())
                        .computeIfAbsent(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)), d -> new ArrayList<>())
                        .add(String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)));
            }
            return ok(years);
        }
        long from = Long.parseLong(parts[1]) * 60_000, to = Long.parseLong(parts[2]) * 60_000;
        JsonObject edges = new JsonObject();
        for (long[] alert : alerts.getOrDefault(parts[0], new ArrayList<>())) {
            if (alert[0] >= from && alert[0] < to) {
                edges.add(String.valueOf(alert[0] * 1_000_000), edge(1, alert));
                edges.add(String.valueOf(alert[1] * 1_000_000), edge(0, alert));
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("alarm_external_v2", edges);
        return new Object[]{200, answer};
    }

    /** …/thumb_alarm/{user}/{width}/{devcode}/{record start ns}/ → a frame of that alert: a plain grey
     *  picture of that width (16:9), since there is no camera to take it; 404 for no such alert. */
    private Object[] thumbAlarm(String[] parts) throws IOException {
        if (parts.length < 8) return error(404, "Not found");
        for (long[] alert : alerts.getOrDefault(parts[6], new ArrayList<>())) {
            if (String.valueOf((alert[0] - 5000) * 1_000_000).equals(parts[7])) {
                int width = Integer.parseInt(parts[5]);
                BufferedImage frame = new BufferedImage(width, width * 9 / 16, BufferedImage.TYPE_INT_RGB);
                Graphics2D graphics = frame.createGraphics();
                graphics.setColor(Color.GRAY);
                graphics.fillRect(0, 0, frame.getWidth(), frame.getHeight());
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(frame, "png", png);
                return new Object[]{200, png.toByteArray()};
            }
        }
        return error(404, "No such alert");
    }

    /** {user}/{scale}/{devcode} → the camera's still: a black PNG of its primary resolution times the scale
     *  (there is no video here to take a frame from). */
    private Object[] thumb(String[] parts) {
        Map<String, Object> camera = parts.length == 3 ? find(cameras, "devcode", parts[2]) : null;
        if (camera == null) return error(404, "Camera not found");
        String[] size = String.valueOf(camera.get("primary_res")).split("x");
        double scale = Double.parseDouble(parts[1]);
        BufferedImage image = new BufferedImage((int) (Integer.parseInt(size[0]) * scale),
                (int) (Integer.parseInt(size[1]) * scale), BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Object[]{200, png.toByteArray()};
    }

    /** A camera's own state: its login, firmware, SD card (null: none) and configuration in table order. */
    private static final class Device {
        String login, password, version = FIRMWARE[0][0], sdCard = "/dev/mmc0";
        long usedBytes = 6_000_000_000L;
        final Map<String, Object> config = new LinkedHashMap<>();
    }

    /** Someone changed the camera's password on the camera itself; the cloud still has the old one. */
    synchronized void setCameraPassword(String serial, String password) {
        device(serial).password = password;
    }

    private Device device(String serial) {
        return devices.computeIfAbsent(serial, s -> {
            Device device = new Device();
            String[] login = credentials(find(cameras, "dahua_serial", s));
            device.login = login[0];
            device.password = login[1];
            for (String color : Arrays.asList("Brightness", "Contrast", "Saturation", "Hue", "Gamma")) {
                device.config.put("VideoColor[0][0]." + color, "50");
            }
            put(device.config, "VideoInOptions[0].DayNightColor", "1", "VideoInOptions[0].Flip", "false",
                    "MotionDetect[0].Enable", "true", "MotionDetect[0].Level", "3");
            for (int row = 0; row < 18; row++) {
                device.config.put("MotionDetect[0].MotionDetectWindow[0].Region[" + row + "]", String.valueOf((1 << 22) - 1));
            }
            put(device.config, "AudioDetect[0].Enable", "false", "AudioDetect[0].MinVolume", "50",
                    "WLan.eth2.Enable", "false", "WLan.eth2.SSID", "", "WLan.eth2.Keys[0]", "");
            return device;
        });
    }

    /** {login, password} of the camera's rtsp://login:password@host/serial address in the cloud; a login alone has an empty password. */
    private static String[] credentials(Map<String, Object> camera) {
        String url = String.valueOf(camera.get("url"));
        String[] login = url.substring("rtsp://".length(), url.indexOf('@')).split(":", 2);
        return login.length > 1 ? login : new String[]{login[0], ""};
    }

    /** parts: serial, "cgi-bin", script. The cloud's tri-signature first, then the camera's digest login. */
    private Object[] cameraCgi(HttpExchange exchange, String[] parts, Map<String, String> query) {
        Map<String, Object> camera = find(cameras, "dahua_serial", parts[0]);
        if (camera == null || parts.length != 3) return new Object[]{404, "Error\r\nNot Found\r\n"};
        String[] login = credentials(camera);
        String stamp = exchange.getRequestHeaders().getFirst("tri-stamp");
        if (!hex("SHA-512", "PROXY_AUTH_SALT_PLACEHOLDER" + parts[0] + login[0] + login[1] + stamp)
                .equals(exchange.getRequestHeaders().getFirst("tri-signature"))) {
            return new Object[]{403, "Error\r\nForbidden\r\n"};
        }
        Device device = device(parts[0]);
        Map<String, String> digest = new HashMap<>();
        Matcher pair = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))")
                .matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
        while (pair.find()) digest.put(pair.group(1), pair.group(2) != null ? pair.group(2) : pair.group(3));
        if (!loggedIn(device, exchange.getRequestMethod(), digest)) {
            // a wrong login gets its own nonce back, so the client sees that the nonce was not the fault
            String nonce = nonces.contains(digest.get("nonce")) ? digest.get("nonce") : UUID.randomUUID().toString().replace("-", "");
            nonces.add(nonce);
            exchange.getResponseHeaders().set("WWW-Authenticate",
                    "Digest realm=\"Login to " + parts[0] + "\", qop=\"auth\", nonce=\"" + nonce + "\", opaque=\"\"");
            return new Object[]{401, "Error\r\nUnauthorized\r\n"};
        }
        StringBuilder answer = new StringBuilder();
        switch (parts[2] + "?" + query.get("action")) {
            case "magicBox.cgi?getSoftwareVersion":
                return new Object[]{200, "version=" + device.version + "\r\n"};
            case "magicBox.cgi?getSerialNo":
                return new Object[]{200, "sn=" + parts[0] + "\r\n"};
            case "configManager.cgi?getConfig":
                for (Map.Entry<String, Object> entry : device.config.entrySet()) {
                    if (entry.getKey().startsWith(query.get("name") + "[") || entry.getKey().startsWith(query.get("name") + ".")) {
                        answer.append("table.").append(entry.getKey()).append('=').append(entry.getValue()).append("\r\n");
                    }
                }
                return answer.length() == 0 ? new Object[]{400, "Error\r\nBad Request!\r\n"} : new Object[]{200, answer};
            case "configManager.cgi?setConfig":
                query.remove("action");
                device.config.putAll(query);
                return new Object[]{200, "OK\r\n"};
            case "storageDevice.cgi?getDeviceAllInfo":
                if (device.sdCard == null) return new Object[]{200, ""};
                return new Object[]{200, "list.info[0].Detail[0].Path=" + device.sdCard + "\r\nlist.info[0].Detail[0].TotalBytes=32000000000"
                        + "\r\nlist.info[0].Detail[0].UsedBytes=" + device.usedBytes + "\r\nlist.info[0].Name=" + device.sdCard
                        + "\r\nlist.info[0].State=Success\r\n"};
            case "storageDevice.cgi?setDevice":
                if (device.sdCard == null || !device.sdCard.equals(query.get("path")) || !"FormatPatition".equals(query.get("type"))) {
                    return new Object[]{400, "Error\r\nBad Request!\r\n"};
                }
                device.usedBytes = 0;
                return new Object[]{200, "OK\r\n"};
            case "wlan.cgi?scanWlanDevices":
                answer.append("found=").append(WIFI.length).append("\r\n");
                for (int i = 0; i < WIFI.length; i++) {
                    boolean joined = WIFI[i][0].equals(device.config.get("WLan.eth2.SSID")) && WIFI[i][1].equals(device.config.get("WLan.eth2.Keys[0]"));
                    answer.append("wlanDevice[").append(i).append("].SSID=").append(WIFI[i][0]).append("\r\nwlanDevice[").append(i)
                            .append("].ApConnected=").append(joined ? 1 : 0).append("\r\n");
                }
                return new Object[]{200, answer};
            default:
                return new Object[]{400, "Error\r\nBad Request!\r\n"};
        }
    }

    /** RFC 2617 digest (qop auth) with the camera's own login and a nonce it gave. */
    private boolean loggedIn(Device device, String method, Map<String, String> digest) {
        String ha1 = hex("MD5", device.login + ":" + digest.get("realm") + ":" + device.password);
        String ha2 = hex("MD5", method + ":" + digest.get("uri"));
        return device.login.equals(digest.get("username")) && nonces.contains(digest.get("nonce"))
                && hex("MD5", ha1 + ":" + digest.get("nonce") + ":" + digest.get("nc") + ":" + digest.get("cnonce")
                + ":" + digest.get("qop") + ":" + ha2).equals(digest.get("response"));
    }

    /** The firmware host: getlist gives, for each build, the later ones; silientupgrade puts one on a camera. */
    private Object[] flash(String method, String body) {
        if ("getlist".equals(method)) {
            Map<String, Object> later = new LinkedHashMap<>();
            for (int i = 0; i < FIRMWARE.length; i++) {
                List<Object> builds = new ArrayList<>();
                for (int j = i + 1; j < FIRMWARE.length; j++) {
                    builds.add(put(new LinkedHashMap<>(), "name", FIRMWARE[j][0], "date", FIRMWARE[j][1], "unixUTC", Long.parseLong(FIRMWARE[j][2])));
                }
                later.put(FIRMWARE[i][0], builds);
            }
            return ok(put(new LinkedHashMap<>(), "message", later, "status", 1));
        }
        if (!"silientupgrade".equals(method)) return error(404, "Unknown method " + method);
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        String serial = text(request, "serial"), refusal = "No such firmware";
        if (find(cameras, "dahua_serial", serial) == null) {
            refusal = "No such camera";
        } else if (!device(serial).login.equals(text(request, "login")) || !device(serial).password.equals(text(request, "password"))) {
            refusal = "The camera refused the login";
        } else {
            for (String[] build : FIRMWARE) {
                if (build[0].equals(text(request, "firmware"))) {
                    device(serial).version = build[0];
                    return ok(put(new LinkedHashMap<>(), "status", 1, "message", "Upgraded to " + build[0]));
                }
            }
        }
        return new Object[]{400, gson.toJson(put(new LinkedHashMap<>(), "status", 0, "message", refusal))};
    }

    private static String hex(String algorithm, String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One edge of an alert: s 1 rising / 0 falling, w who, r the start of its recording (5 s before). */
    private JsonObject edge(int rising, long[] alert) {
        JsonObject edge = new JsonObject();
        edge.addProperty("s", rising);
        edge.addProperty("w", alert[2]);
        edge.addProperty("r", (alert[0] - 5000) * 1_000_000);
        return edge;
    }

    private static boolean valid(Map<String, Long> tokens, String token) {
        Long expiry = tokens.get(token);
        return expiry != null && expiry > System.currentTimeMillis();
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static Map<String, Object> find(List<Map<String, Object>> list, String key, Object value) {
        for (Map<String, Object> item : list) {
            if (String.valueOf(item.get(key)).equals(String.valueOf(value))) return item;
        }
        return null;
    }

    private static Map<String, Object> put(Map<String, Object> map, Object... keysAndValues) {
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private Object[] ok(Object answer) {
        return new Object[]{200, gson.toJson(answer)};
    }

    /** An answer that is the message text itself, for calls whose callers show the answer as it is. */
    private static Object[] message(int code, String text) {
        return new Object[]{code, text};
    }

    private Object[] error(int code, String message) {
        return new Object[]{code, gson.toJson(put(new LinkedHashMap<>(), "code", code, "message", message))};
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return values;
        for (String pair : encoded.split("&")) {
            String[] nameValue = pair.split("=", 2);
            values.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }
}
