/*
 * Stand-in for the app's PHP backend at R.string.base_url (http://localhost:8089/): api/*.php,
 * admin/push/*.php, upload.php, masterSlides/ and uploads/. It stores what the
 * app posts (in memory) and answers from what it stores. Content comes from the data folder:
 *
 *   users.json       [{"userID":1,"username":..,"password":..,"status":"active"|"inactive"|"need_to_purchase",
 *                      "primaryGroupID":1,"groupIDs":"1,5", <other User fields>, "goals":{"<action>":<target>}}]
 *   training.json    [{"category_id":1,"CategoryName":..,"items":[{"id":1,"type":"pdf","title":..,"file":"a.pdf",
 *                      "thumbnail":"a.png","created":"yyyy-MM-dd HH:mm:ss","groups":"5,6" (optional: only for these)}]}]
 *   flipcharts.json  [{"categoryID":1,"name":..,"presentations":[{"presentationID":7,"title":..,"thumbnail":"7_s1.png",
 *                      "date":"yyyy-MM-dd","slides":[{"slideID":1,"slidePosition":1,"slidePic":"7_s1.png",
 *                      "thumbPic" (optional),"slide_name","audioFilename","pdfFilename","videoFilename","webURL"}]}]}]
 *   messages.json    push messages [{"MessageID":1,"Title","Message","Date":"yyyy-MM-dd","TeamID":0 (0 = everyone,
 *                      else a group ID),"Flag":"0"|"1","isHTML","ExpirationDate","DeletedDate"}]
 *   banners.json     [{"id":1,"bannerText","url","startDate","expirationDate","deletedDate"}]
 *   tables/<Name>.json  seed rows of a sync_api.php table (Contacts, Note, History, Campaigns, Presets, ...)
 *   files/...        served by GET: files/uploads/training/, files/uploads/presentation/ (thumbnails and the slide
 *                    images named by slidePic), files/images/, optional files/masterSlides/masterSlides_<id>.zip
 *                    (otherwise built at start from the slide images), files/youtube/<id>.mp4 (the stream of the
 *                    YouTube stand-in's watch?v=<id> page, YouTubeWatchPage; a training item's "youtube" links it).
 * Final PDFs made by upload.php are kept in memory and served under uploads/finalPDFs/.
 */
package com.torbelor.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import fi.iki.elonen.NanoHTTPD;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class BackendServer extends NanoHTTPD {

    private static final String JSON = "application/json; charset=utf-8";
    private static final String[] INT_FIELDS = {"userID", "primaryGroupID", "show_deductr", "show_view_app"};
    private static final List<String> STRING_FIELDS = Arrays.asList("username", "ssoToken", "foreignKey",
            "enrollerID", "firstName", "lastName", "email", "phone", "address", "comments", "personalURL",
            "eCommerceURL", "enrollmentURL", "eventURL", "enrollment_url", "events_url", "reports_url",
            "virtual_office_url", "server_deductr_url", "server_taxbot_url", "storeAccess", "presentationAccess",
            "payload", "receiptData", "codeUsed", "groupIDs", "facebookURL", "twitterURL", "linkedinURL",
            "youtubeURL", "pinterestURL", "tumblrURL", "googleURL", "blogURL");
    // posted names -> User field names (Account upload, createCustomer)
    private static final Map<String, String> RENAME = Map.of("url", "personalURL", "enrollment", "enrollmentURL",
            "eCommerce", "eCommerceURL", "firstname", "firstName", "lastname", "lastName", "emailAddress", "email",
            "ecommerce_url", "eCommerceURL", "enroll_url", "enrollmentURL", "personal_url", "personalURL");
    // columns (besides userID) that find the stored row of a new upload, as the app keys its rows
    private static final Map<String, String[]> KEYS = Map.of("Contacts", new String[] {"deviceID", "localContactID"},
            "Note", new String[] {"deviceID", "noteID"}, "History", new String[] {"deviceID", "sendID"},
            "CampaignSent", new String[] {"deviceID", "sendID"}, "AppCodesShared", new String[] {"deviceID", "codeID"},
            "AppCodesPurchased", new String[] {"deviceID", "purchaseID"},
            "Usage_Stats", new String[] {"action", "item_key", "start_time"});
    // columns the app reads on download but never uploads
    private static final Map<String, String> DEFAULTS = Map.of("Contacts", "{emails:'',phones:''}",
            "History", "{abRecordID:0,firstOpened:'',lastOpened:'',openCount:0}", "CampaignSent", "{optedOut:0}");

    private final File dataDir;
    private final Map<String, List<JsonObject>> tables = new HashMap<>();
    private final Map<String, byte[]> built = new HashMap<>();
    private final Map<String, List<String>> pushTokens = new HashMap<>();
    private JsonArray training;
    private JsonArray flipcharts;
    private String lastPdfName;

    public BackendServer(File dataDir) {
        super("127.0.0.1", 8089);
        this.dataDir = dataDir;
        try {
            load();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- accessors for tests

    /** Copies of the stored rows of a table: a sync table name, "users", "messages" or "banners". */
    public synchronized List<JsonObject> rows(String table) {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject row : table(table)) {
            copy.add(row.deepCopy());
        }
        return copy;
    }

    public synchronized JsonObject user(String username) {
        JsonObject u = find("users", "username", username);
        return u == null ? null : u.deepCopy();
    }

    public synchronized List<String> pushTokens(int userID) {
        return new ArrayList<>(pushTokens.getOrDefault(String.valueOf(userID), List.of()));
    }

    /** File name of the last PDF made by upload.php (served at uploads/finalPDFs/<name>), or null. */
    public synchronized String lastPdfName() {
        return lastPdfName;
    }

    /** Re-reads training.json, as after an edit of the training library on the backend. */
    public synchronized void reloadTraining() throws IOException {
        training = read("training.json");
    }

    /** What a GET of this path (e.g. "uploads/finalPDFs/x.pdf") answers, or null. */
    public synchronized byte[] fileBytes(String path) throws IOException {
        if (built.containsKey(path)) {
            return built.get(path);
        }
        File f = new File(dataDir, "files/" + path);
        return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }

    // ---- data folder

    private void load() throws IOException {
        for (String name : new String[] {"users", "messages", "banners"}) {
            tables.put(name, objects(read(name + ".json")));
        }
        training = read("training.json");
        flipcharts = read("flipcharts.json");
        File[] seeds = new File(dataDir, "tables").listFiles((d, n) -> n.endsWith(".json"));
        for (File f : seeds == null ? new File[0] : seeds) {
            List<JsonObject> rows = objects(read("tables/" + f.getName()));
            for (JsonObject row : rows) {
                if (!row.has("update_date")) {
                    row.addProperty("update_date", now());
                }
            }
            tables.put(f.getName().replace(".json", ""), rows);
        }
        for (JsonObject p : presentations()) {
            String pid = s(p, "presentationID");
            String zipPath = "masterSlides/masterSlides_" + pid + ".zip";
            if (fileBytes(zipPath) == null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(out)) {
                    for (JsonElement e : p.getAsJsonArray("slides")) {
                        JsonObject slide = e.getAsJsonObject();
                        String pos = s(slide, "slidePosition");
                        String thumb = slide.has("thumbPic") ? s(slide, "thumbPic") : s(slide, "slidePic");
                        zip.putNextEntry(new ZipEntry(pid + "_s" + pos + ".jpg"));
                        zip.write(fileBytes("uploads/presentation/" + s(slide, "slidePic")));
                        zip.putNextEntry(new ZipEntry(pid + "_t" + pos + ".jpg"));
                        zip.write(fileBytes("uploads/presentation/" + thumb));
                    }
                }
                built.put(zipPath, out.toByteArray());
            }
        }
    }

    private JsonArray read(String name) throws IOException {
        File f = new File(dataDir, name);
        return f.isFile() ? JsonParser.parseString(Files.readString(f.toPath())).getAsJsonArray() : new JsonArray();
    }

    private static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> list = new ArrayList<>();
        array.forEach(e -> list.add(e.getAsJsonObject()));
        return list;
    }

    private List<JsonObject> presentations() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : objects(flipcharts)) {
            for (JsonObject p : objects(c.getAsJsonArray("presentations"))) {
                p.addProperty("categoryID", s(c, "categoryID"));
                list.add(p);
            }
        }
        return list;
    }

    // ---- HTTP

    @Override
    public Response serve(IHTTPSession session) {
        String path = session.getUri().replaceAll("/+", "/").replaceFirst("^/", "");
        try {
            Map<String, String> files = new HashMap<>();
            if (session.getMethod() == Method.POST) {
                session.parseBody(files);
            }
            Map<String, String> p = new HashMap<>();
            session.getParameters().forEach((k, v) -> p.put(k, v.isEmpty() ? "" : v.get(0)));
            for (Map.Entry<String, String> f : files.entrySet()) {
                if (p.get(f.getKey()) == null && !f.getKey().equals("postData")) {
                    // loopj sends multipart text fields with a Content-Type, which NanoHTTPD keeps as files
                    p.put(f.getKey(), Files.readString(new File(f.getValue()).toPath()));
                }
            }
            String body = files.get("postData");
            if (body != null && body.trim().startsWith("{")) {
                // JSON bodies; WebService URL-encodes all values but these (WebService.java:146-154)
                boolean encoded = path.startsWith("api/check") || path.equals("api/createCustomer.php");
                List<String> raw = List.of("emailAddress", "email", "firstname", "lastname", "password");
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                    String v = e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString();
                    p.put(e.getKey(), encoded && !raw.contains(e.getKey()) ? URLDecoder.decode(v, "UTF-8") : v);
                }
            }
            String zip = files.get("pdfZipFile");
            byte[] upload = zip == null ? null : Files.readAllBytes(new File(zip).toPath());
            synchronized (this) {
                Object reply = handle(path, p, upload);
                if (reply != null) {
                    return newFixedLengthResponse(Response.Status.OK, path.equals("watch") ? MIME_HTML : JSON,
                            reply.toString());
                }
                byte[] data = fileBytes(path);
                if (data == null) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found: " + path);
                }
                return file(path, data, session.getHeaders().get("range"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", String.valueOf(e));
        }
    }

    private Response file(String path, byte[] data, String range) {
        String type = path.endsWith(".zip") ? "application/zip" : getMimeTypeForFile(path);
        int start = 0;
        int end = data.length - 1;
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", 2);
            if (r[0].isEmpty()) {
                start = Math.max(0, data.length - Integer.parseInt(r[1].trim()));
            } else {
                start = Integer.parseInt(r[0].trim());
                end = r[1].trim().isEmpty() ? end : Math.min(end, Integer.parseInt(r[1].trim()));
            }
            if (start > end) {
                Response res = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                res.addHeader("Content-Range", "bytes */" + data.length);
                return res;
            }
        }
        byte[] part = Arrays.copyOfRange(data, start, end + 1);
        boolean partial = part.length != data.length;
        Response res = newFixedLengthResponse(partial ? Response.Status.PARTIAL_CONTENT : Response.Status.OK,
                type, new ByteArrayInputStream(part), part.length);
        res.addHeader("Accept-Ranges", "bytes");
        if (partial) {
            res.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        }
        return res;
    }

    private Object handle(String path, Map<String, String> p, byte[] upload) throws IOException {
        switch (path) {
            case "api/getUser.php": return getUser(p.get("username"), p.get("password"));
            case "api/user_check.php": {
                JsonObject u = find("users", "userID", p.get("userID"));
                return results("status", u == null ? "not_found" : s(u, "status"));
            }
            case "api/group_info_api.php": {
                JsonObject u = find("users", "userID", p.get("userID"));
                JsonArray data = new JsonArray();
                for (String g : groups(u)) {
                    JsonObject row = new JsonObject();
                    row.addProperty("groupID", g);
                    data.add(row);
                }
                JsonObject res = new JsonObject();
                res.add("data", data);
                return wrap("results", res);
            }
            case "api/checkUserName.php":
                return check(find("users", "username", p.get("username")) == null, "Username taken");
            case "api/checkEmail.php":
                return check(!p.getOrDefault("email", "").isEmpty() && find("users", "email", p.get("email")) == null,
                        "Email in use");
            case "api/checkSponsor.php":
                return check(find("users", "userID", p.get("sponsorID")) != null
                        || find("users", "username", p.get("sponsorID")) != null, "Unknown sponsor");
            case "api/checkCode.php": {
                JsonObject code = find("AppCodesShared", "code", p.get("code"));
                return check(code != null && !"1".equals(s(code, "deleted")) && s(code, "date_used").isEmpty(),
                        "Invalid or used code");
            }
            case "api/createCustomer.php": return createCustomer(p);
            case "api/feed.php": return feed(p);
            case "api/sync_api.php": return "get".equals(p.get("api_action")) ? syncGet(p) : syncUpdate(p);
            case "api/goals_api.php": return goals(p);
            case "api/leaders_api.php": return leaders(p);
            case "upload.php": return upload(p, upload);
            case "admin/push/push_register.php": {
                List<String> tokens = pushTokens.computeIfAbsent(p.getOrDefault("userID", ""), k -> new ArrayList<>());
                tokens.remove(p.get("Token"));
                if (!"NO".equalsIgnoreCase(p.get("Add"))) {
                    tokens.add(p.get("Token"));
                }
                return wrap("status", new JsonPrimitive("success"));
            }
            case "admin/push/getPushNotifications.php": return notifications(p);
            case "watch": {
                String video = "youtube/" + p.get("v") + ".mp4";
                return fileBytes(video) == null ? null
                        : YouTubeWatchPage.html("http://localhost:" + getListeningPort() + "/" + video);
            }
            default: return null;
        }
    }

    // ---- users

    private JsonObject getUser(String username, String password) {
        JsonObject u = username == null || username.isEmpty() ? null : find("users", "username", username);
        if (u == null || !s(u, "password").equals(password)) {
            return results("status", "not_found");
        }
        JsonObject r = new JsonObject();
        r.addProperty("status", s(u, "status"));
        if (!"inactive".equals(s(u, "status"))) {
            for (String k : INT_FIELDS) {
                r.addProperty(k, s(u, k).isEmpty() ? 0 : u.get(k).getAsInt());
            }
            for (String k : STRING_FIELDS) {
                r.addProperty(k, s(u, k));
            }
        }
        return wrap("results", r);
    }

    private JsonObject createCustomer(Map<String, String> p) {
        if (find("users", "username", p.get("username")) != null) {
            return check(false, "Username taken");
        }
        JsonObject u = new JsonObject();
        p.forEach((k, v) -> u.addProperty(RENAME.getOrDefault(k, k), v));
        u.remove("api_version");
        u.addProperty("userID", nextId("users", "userID"));
        u.addProperty("status", "active");
        String type = p.getOrDefault("customerType", "");
        u.addProperty("primaryGroupID", type.equals("DIST") ? 2 : type.equals("CONS") ? 3 : 1);
        table("users").add(u);
        markCodeUsed(p.get("codeUsed"));
        return check(true, "");
    }

    private void markCodeUsed(String code) {
        JsonObject row = code == null || code.isEmpty() ? null : find("AppCodesShared", "code", code);
        if (row != null) {
            row.addProperty("date_used", now());
            row.addProperty("update_date", now());
        }
    }

    private List<String> groups(JsonObject user) {
        List<String> list = new ArrayList<>();
        for (String g : (user == null ? "" : s(user, "groupIDs")).split(",")) {
            if (!g.trim().isEmpty()) {
                list.add(g.trim());
            }
        }
        return list;
    }

    private boolean visible(String groupList, List<String> userGroups) {
        if (groupList.trim().isEmpty()) {
            return true;
        }
        for (String g : groupList.split(",")) {
            if (userGroups.contains(g.trim())) {
                return true;
            }
        }
        return false;
    }

    // ---- feed.php

    private Object feed(Map<String, String> p) {
        String action = p.getOrDefault("action", "");
        List<String> groups = groups(find("users", "userID", p.get("userID")));
        JsonArray message = new JsonArray();
        String error = "0";
        if (action.equals("trainingAll") || action.equals("training")) {
            boolean known = action.equals("trainingAll");
            for (JsonObject cat : objects(training)) {
                if (action.equals("training") && !s(cat, "category_id").equals(p.get("category_id"))) {
                    continue;
                }
                known = true;
                for (JsonObject item : objects(cat.getAsJsonArray("items"))) {
                    JsonObject r = JsonParser.parseString("{deleted:'0',type:'',title:'',description:'',file:'',"
                            + "youtube:'',thumbnail:'',featured:'0',free:'0',canShare:'1',forceNew:0}")
                            .getAsJsonObject();
                    r.addProperty("created", now());
                    item.entrySet().forEach(e -> r.add(e.getKey(), e.getValue()));
                    r.addProperty("category_id", s(cat, "category_id"));
                    r.addProperty("CategoryName", s(cat, "CategoryName"));
                    boolean ok = visible(s(item, "groups"), groups);
                    r.addProperty("permissionCount", ok ? 1 : 0);
                    if (ok || action.equals("trainingAll")) {
                        message.add(r);
                    }
                }
            }
            error = known ? "0" : "-1";
        } else if (action.equals("presentationCategories")) {
            for (JsonObject c : objects(flipcharts)) {
                JsonObject r = new JsonObject();
                r.add("categoryID", c.get("categoryID"));
                r.add("name", c.get("name"));
                message.add(r);
            }
        } else if (action.equals("presentations")) {
            error = find(objects(flipcharts), "categoryID", p.get("category_id")) == null ? "-1" : "0";
            for (JsonObject pr : presentations()) {
                if (s(pr, "categoryID").equals(p.get("category_id"))) {
                    JsonObject r = new JsonObject();
                    for (String k : new String[] {"presentationID", "categoryID", "title", "thumbnail"}) {
                        r.addProperty(k, s(pr, k));
                    }
                    message.add(r);
                }
            }
        } else if (action.equals("checkSlidesNeedsUpdate") || action.equals("getAllSlides")) {
            JsonObject pr = find(presentations(), "presentationID", p.get("presentationID"));
            if (pr == null) {
                error = "-1";
            } else if (action.equals("checkSlidesNeedsUpdate")) {
                return new JsonPrimitive(s(pr, "date"));
            } else {
                for (JsonObject slide : objects(pr.getAsJsonArray("slides"))) {
                    JsonObject r = new JsonObject();
                    for (String k : new String[] {"slideID", "slidePosition", "slidePic", "slide_name",
                            "audioFilename", "webURL", "pdfFilename", "videoFilename"}) {
                        r.addProperty(k, s(slide, k));
                    }
                    r.addProperty("presentationID", s(pr, "presentationID"));
                    message.add(r);
                }
            }
        } else if (action.equals("banners")) {
            String today = now().substring(0, 10);
            for (JsonObject b : table("banners")) {
                if (s(b, "startDate").compareTo(today) <= 0) {
                    JsonObject r = JsonParser.parseString("{bannerText:'',url:'',startDate:'',"
                            + "expirationDate:'0000-00-00',deletedDate:'0000-00-00'}").getAsJsonObject();
                    b.entrySet().forEach(e -> r.addProperty(e.getKey(), e.getValue().getAsString()));
                    message.add(r);
                }
            }
        } else {
            return results("status", "unknown action");
        }
        JsonObject res = new JsonObject();
        res.addProperty("errorcode", error);
        res.add("message", message);
        return res;
    }

    // ---- sync_api.php

    private JsonObject syncGet(Map<String, String> p) {
        String since = p.getOrDefault("api_date", "");
        String userID = p.getOrDefault("api_userID", "");
        JsonArray data = new JsonArray();
        for (JsonObject row : table(p.get("api_table"))) {
            if ((userID.isEmpty() || !row.has("userID") || s(row, "userID").equals(userID))
                    && s(row, "update_date").compareTo(since) >= 0) {
                data.add(row);
            }
        }
        JsonObject res = new JsonObject();
        res.add("data", data);
        res.addProperty("datetime", now());
        return res;
    }

    private JsonObject syncUpdate(Map<String, String> p) {
        String name = p.getOrDefault("api_table", "");
        JsonObject res = new JsonObject();
        if (name.equals("Account") || name.equals("URLs")) {
            JsonObject u = find("users", "userID", p.get("userID"));
            if (u == null) {
                res.addProperty("status", "error");
                return res;
            }
            p.forEach((k, v) -> {
                if (STRING_FIELDS.contains(RENAME.getOrDefault(k, k))) {
                    u.addProperty(RENAME.getOrDefault(k, k), v);
                }
            });
            markCodeUsed(p.get("codeUsed"));
            res.addProperty("status", "success");
            res.addProperty("id", u.get("userID").getAsInt());
            return res;
        }
        List<JsonObject> rows = table(name);
        JsonObject row = find(rows, "id", p.get("uniqueID"));
        String[] keys = KEYS.getOrDefault(name, new String[0]);
        for (int i = 0; row == null && keys.length > 0 && i < rows.size(); i++) {
            boolean same = s(rows.get(i), "userID").equals(p.get("userID"));
            for (String k : keys) {
                same &= s(rows.get(i), k).equals(p.getOrDefault(k, ""));
            }
            row = same ? rows.get(i) : null;
        }
        if (row == null) {
            row = JsonParser.parseString(DEFAULTS.getOrDefault(name, "{}")).getAsJsonObject();
            row.addProperty("id", nextId(name, "id"));
            rows.add(row);
        }
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!e.getKey().startsWith("api_") && !e.getKey().equals("uniqueID")) {
                row.addProperty(e.getKey(), e.getValue());
            }
        }
        row.addProperty("update_date", now());
        res.addProperty("status", "success");
        res.addProperty("id", row.get("id").getAsInt());
        return res;
    }

    // ---- goals / leaders (from the stored Usage_Stats)

    private Map<String, Integer> counts(String period, String userID, String action) {
        Calendar from = Calendar.getInstance();
        from.add(period.contains("week") ? Calendar.DATE : Calendar.MONTH, period.contains("week") ? -7 : -1);
        String since = period.contains("week") || period.contains("month") ? format(from) : "";
        Map<String, Integer> counts = new HashMap<>();
        for (JsonObject row : table("Usage_Stats")) {
            if (s(row, "start_time").compareTo(since) >= 0 && (userID == null || s(row, "userID").equals(userID))
                    && (action == null || s(row, "action").equals(action))) {
                String key = userID == null ? s(row, "userID") : s(row, "action");
                counts.merge(key, 1, Integer::sum);
            }
        }
        return counts;
    }

    private JsonObject goals(Map<String, String> p) {
        JsonObject u = find("users", "userID", p.get("userID"));
        JsonArray goals = new JsonArray();
        if (u != null && u.has("goals")) {
            for (Map.Entry<String, JsonElement> e : u.getAsJsonObject("goals").entrySet()) {
                goals.add(pair("action", e.getKey(), "goal", e.getValue().getAsString()));
            }
        }
        JsonArray count = new JsonArray();
        counts(p.getOrDefault("period", ""), p.get("userID"), null)
                .forEach((action, n) -> count.add(pair("action", action, "count", String.valueOf(n))));
        JsonObject res = new JsonObject();
        res.addProperty("status", "success");
        res.add("goals", goals);
        res.add("count", count);
        return wrap("results", res);
    }

    private JsonObject leaders(Map<String, String> p) {
        Map<String, Integer> counts = counts(p.getOrDefault("period", ""), null, p.get("action"));
        List<JsonObject> users = new ArrayList<>(table("users"));
        users.sort((a, b) -> counts.getOrDefault(s(b, "userID"), 0) - counts.getOrDefault(s(a, "userID"), 0));
        JsonArray leaders = new JsonArray();
        for (JsonObject u : users) {
            JsonObject r = new JsonObject();
            for (String k : new String[] {"userID", "firstName", "lastName", "username"}) {
                r.addProperty(k, s(u, k));
            }
            r.addProperty("count", String.valueOf(counts.getOrDefault(s(u, "userID"), 0)));
            leaders.add(r);
        }
        JsonObject res = new JsonObject();
        res.addProperty("status", "success");
        res.add("leaders", leaders);
        return wrap("results", res);
    }

    // ---- upload.php: cover, each slide of slideOrder (master image with the drawing over it), whiteboard

    private JsonObject upload(Map<String, String> p, byte[] zip) throws IOException {
        if (zip == null) {
            return results("status", "no file");
        }
        Map<String, byte[]> images = unzip(zip);
        String pid = p.getOrDefault("presentationID", "");
        byte[] deckZip = fileBytes("masterSlides/masterSlides_" + pid + ".zip");
        Map<String, byte[]> deck = deckZip == null ? Map.of() : unzip(deckZip);
        List<List<byte[]>> pages = new ArrayList<>();
        pages.add(new ArrayList<>(Arrays.asList(images.get("finalCoverSlide.jpg"))));
        for (String pos : p.getOrDefault("slideOrder", "").split("~")) {
            pages.add(new ArrayList<>(Arrays.asList(deck.get(pid + "_s" + pos + ".jpg"),
                    images.get(pid + "_o" + pos + ".png"))));
        }
        pages.add(new ArrayList<>(Arrays.asList(images.get("whiteboard.jpg"))));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument()) {
            for (List<byte[]> layers : pages) {
                layers.removeIf(b -> b == null);
                if (layers.isEmpty()) {
                    continue;
                }
                PDImageXObject first = PDImageXObject.createFromByteArray(doc, layers.get(0), "page");
                PDPage page = new PDPage(new PDRectangle(first.getWidth(), first.getHeight()));
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    for (byte[] layer : layers) {
                        cs.drawImage(PDImageXObject.createFromByteArray(doc, layer, "layer"), 0, 0,
                                first.getWidth(), first.getHeight());
                    }
                }
            }
            doc.save(out);
        }
        lastPdfName = new File(p.getOrDefault("pdfZipFile", "upload-PDF.zip")).getName().replace("-PDF.zip", ".pdf");
        built.put("uploads/finalPDFs/" + lastPdfName, out.toByteArray());
        return wrap("status", new JsonPrimitive("success"));
    }

    private static Map<String, byte[]> unzip(byte[] zip) throws IOException {
        Map<String, byte[]> entries = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                entries.put(new File(e.getName()).getName(), in.readAllBytes());
            }
        }
        return entries;
    }

    // ---- push messages

    private JsonObject notifications(Map<String, String> p) {
        List<String> groups = groups(find("users", "userID", p.get("userID")));
        String since = p.getOrDefault("LastSync", "");
        JsonArray list = new JsonArray();
        for (JsonObject m : table("messages")) {
            String team = s(m, "TeamID").isEmpty() ? "0" : s(m, "TeamID");
            if (s(m, "Date").compareTo(since) >= 0 && (team.equals("0") || groups.contains(team))) {
                JsonObject r = JsonParser.parseString("{Title:'',Message:'',isHTML:false,"
                        + "ExpirationDate:'0000-00-00',DeletedDate:'0000-00-00',Flag:'0'}").getAsJsonObject();
                m.entrySet().forEach(e -> r.add(e.getKey(), e.getValue()));
                r.addProperty("MessageID", s(m, "MessageID"));
                r.addProperty("TeamID", team);
                list.add(r);
            }
        }
        JsonObject res = new JsonObject();
        res.add("results", list);
        return res;
    }

    // ---- helpers

    private List<JsonObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    private JsonObject find(String table, String key, String value) {
        return find(table(table), key, value);
    }

    private static JsonObject find(List<JsonObject> rows, String key, String value) {
        for (JsonObject row : rows) {
            if (value != null && !value.isEmpty() && s(row, key).equals(value)) {
                return row;
            }
        }
        return null;
    }

    private int nextId(String table, String key) {
        int max = 0;
        for (JsonObject row : table(table)) {
            max = Math.max(max, s(row, key).isEmpty() ? 0 : row.get(key).getAsInt());
        }
        return max + 1;
    }

    private static String s(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static JsonObject results(String key, String value) {
        return wrap("results", wrap(key, new JsonPrimitive(value)));
    }

    private static JsonObject pair(String k1, String v1, String k2, String v2) {
        JsonObject o = new JsonObject();
        o.addProperty(k1, v1);
        o.addProperty(k2, v2);
        return o;
    }

    private static JsonObject check(boolean ok, String errorMessage) {
        JsonObject r = new JsonObject();
        r.addProperty("status", ok ? "success" : "error");
        if (!ok) {
            r.addProperty("errorMessage", errorMessage);
        }
        return wrap("results", r);
    }

    private static String now() {
        return format(Calendar.getInstance());
    }

    private static String format(Calendar c) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(c.getTime());
    }
}
