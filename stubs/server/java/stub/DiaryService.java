// Stand-in for the diary REST service at https://api.vendor.example (Sync.ROOT), for tests and the
// start command. A small working replacement: it keeps what the app uploads in memory per user,
// gives ids from one sequence for all entry kinds, and answers every GET from what it holds plus
// the reference data in stub/data.json (user, catalogues, therapy plan, ranges, clinic). Only
// access tokens issued by the sign-in stand-in are accepted. Contract: the app's endpoint/ classes.
package stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DiaryService {

    private static final List<String> KINDS =
            Arrays.asList("glucose", "ketone", "meal", "medicine-intake", "physical-activity", "feel");
    private static final List<String> KINDS_WITH_METER = Arrays.asList("glucose", "ketone", "meal", "medicine-intake");
    private static final Pattern PATIENT = Pattern.compile("/v1/patient/([^/]+)/(.*)");
    private static final Pattern DIARY = Pattern.compile("diary/([a-z-]+)(?:/(\\d+))?");
    private static final Pattern PATIENT_MEDICINE = Pattern.compile("medicine(?:/(\\d+))?");

    /** What the server holds for one user. */
    private static final class UserData {
        final Map<String, List<JsonObject>> entries = new LinkedHashMap<>();
        final Set<Integer> patientMedicines = new LinkedHashSet<>();
        final List<JsonObject> meters = new ArrayList<>();
        boolean privacyAccepted;
    }

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final JsonObject data;
    private final SignInService signIn;
    private final String userId;
    private final Map<String, UserData> users = new LinkedHashMap<>();
    private final List<String[]> refusals = new ArrayList<>();
    private int nextId = 1;

    DiaryService(JsonObject data, SignInService signIn) {
        this.data = data;
        this.signIn = signIn;
        this.userId = data.getAsJsonObject("user").get("id").getAsString();
        reset();
    }

    // ---- test hooks ----

    /** Back to the reference data: forgets uploads, pairings, acceptance and refusals (ids keep counting). */
    public synchronized void reset() {
        users.clear();
        refusals.clear();
        UserData u = new UserData();
        for (String kind : KINDS) u.entries.put(kind, new ArrayList<JsonObject>());
        for (JsonElement id : data.getAsJsonArray("patientMedicines")) u.patientMedicines.add(id.getAsInt());
        u.privacyAccepted = data.getAsJsonObject("user").get("privacyAccepted").getAsBoolean();
        users.put(userId, u);
    }

    /** The configured user's id ({pid} in the paths). */
    public String userId() {
        return userId;
    }

    /** Calls with this method (null or "*": any) whose path starts with pathPrefix answer 500 until reset. */
    public synchronized void refuse(String method, String pathPrefix) {
        refusals.add(new String[]{method, pathPrefix});
    }

    /** What the server holds for a kind ("glucose", "ketone", "meal", "medicine-intake", "physical-activity", "feel"): the GET fields plus deviceNumber as sent. */
    public synchronized List<Map<String, Object>> entries(String kind) {
        List<Map<String, Object>> list = new ArrayList<>();
        UserData u = users.get(userId);
        for (JsonObject r : kindList(u, kind)) {
            JsonObject o = render(u, kind, r);
            if (r.has("deviceNumber")) o.add("deviceNumber", r.get("deviceNumber"));
            list.add(toMap(o));
        }
        return list;
    }

    /** Stores an entry as if uploaded (same fields as the app's "entry" objects; e.g. a ketone reading) and returns its id. */
    public synchronized int addEntry(String kind, Map<String, Object> entry) {
        return store(users.get(userId), kind, gson.toJsonTree(entry).getAsJsonObject());
    }

    /** Catalogue ids of the user's medicines. */
    public synchronized Set<Integer> patientMedicineIds() {
        return new LinkedHashSet<>(users.get(userId).patientMedicines);
    }

    /** Serial numbers of the paired meters, as sent. */
    public synchronized List<String> meterDevices() {
        List<String> list = new ArrayList<>();
        for (JsonObject m : users.get(userId).meters) list.add(m.get("serialNumber").getAsString());
        return list;
    }

    public synchronized boolean privacyAccepted() {
        return users.get(userId).privacyAccepted;
    }

    // ---- HTTP ----

    synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String rawPath = ex.getRequestURI().getPath();
        String body = StubServers.readBody(ex);
        for (String[] r : refusals) {
            if ((r[0] == null || r[0].equals("*") || r[0].equalsIgnoreCase(method)) && rawPath.startsWith(r[1])) {
                StubServers.send(ex, 500, null, null);
                return;
            }
        }
        String user = signIn.userForToken(bearer(ex));
        if (user == null || !users.containsKey(user)) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\"");
            StubServers.send(ex, 401, null, null);
            return;
        }
        UserData u = users.get(user);
        Map<String, String> query = StubServers.parseForm(ex.getRequestURI().getRawQuery());
        String path = rawPath.replaceAll("/+$", "");
        Matcher pm = PATIENT.matcher(path);

        if (path.equals("/v1/user")) {
            if (!method.equals("GET")) { notAllowed(ex); return; }
            JsonObject o = data.getAsJsonObject("user").deepCopy();
            o.addProperty("privacyAccepted", u.privacyAccepted);
            json(ex, 200, o);
        } else if (path.equals("/v1/user/privacy-policy")) {
            if (!method.equals("GET")) { notAllowed(ex); return; }
            StubServers.send(ex, 200, "text/html; charset=utf-8", data.get("privacyPolicy").getAsString());
        } else if (path.equals("/v1/user/privacy-accept")) {
            if (!method.equals("PUT")) { notAllowed(ex); return; }
            u.privacyAccepted = true;
            StubServers.send(ex, 200, null, null);
        } else if (path.equals("/v1/medicine")) {
            if (!method.equals("GET")) { notAllowed(ex); return; }
            json(ex, 200, limit(data.getAsJsonArray("medicines"), query));
        } else if (path.equals("/v1/diary/physical-activity-type")) {
            if (!method.equals("GET")) { notAllowed(ex); return; }
            json(ex, 200, data.get("physicalActivityTypes"));
        } else if (path.equals("/v1/diary/feel-type")) {
            if (!method.equals("GET")) { notAllowed(ex); return; }
            json(ex, 200, data.get("feelTypes"));
        } else if (pm.matches()) {
            if (!pm.group(1).equals(user)) {
                StubServers.send(ex, 403, null, null);
                return;
            }
            patient(ex, method, pm.group(2), query, body, u);
        } else {
            StubServers.send(ex, 404, null, null);
        }
    }

    private void patient(HttpExchange ex, String method, String rest, Map<String, String> query, String body, UserData u)
            throws IOException {
        Matcher dm = DIARY.matcher(rest);
        Matcher mm = PATIENT_MEDICINE.matcher(rest);
        if (rest.equals("diabetes-status") || rest.equals("therapy") || rest.equals("therapy/glucose-range")
                || rest.equals("clinic")) {
            if (!method.equals("GET")) { notAllowed(ex); return; }
            String key = rest.equals("diabetes-status") ? "diabetesStatus" : rest.equals("therapy") ? "therapy"
                    : rest.equals("clinic") ? "clinics" : "glucoseRanges";
            json(ex, 200, data.get(key));
        } else if (rest.equals("meter-device")) {
            if (method.equals("GET")) {
                JsonArray a = new JsonArray();
                for (JsonObject m : u.meters) a.add(m);
                json(ex, 200, a);
            } else if (method.equals("PUT")) {
                pairMeter(ex, body, u);
            } else {
                notAllowed(ex);
            }
        } else if (mm.matches()) {
            patientMedicine(ex, method, mm.group(1), body, u);
        } else if (dm.matches() && KINDS.contains(dm.group(1))) {
            String kind = dm.group(1);
            if (dm.group(2) != null) {
                if (!method.equals("DELETE")) { notAllowed(ex); return; }
                int id = Integer.parseInt(dm.group(2));
                u.entries.get(kind).removeIf(r -> r.get("id").getAsInt() == id);
                StubServers.send(ex, 200, null, null); // also for an unknown id
            } else if (method.equals("GET")) {
                String after = query.get("After");
                JsonArray a = new JsonArray();
                for (JsonObject r : u.entries.get(kind)) {
                    String date = r.get("entryDate").getAsString();
                    if (after == null || after.isEmpty()
                            || date.substring(0, Math.min(date.length(), after.length())).compareTo(after) >= 0) {
                        a.add(render(u, kind, r));
                    }
                }
                json(ex, 200, limit(a, query));
            } else if (method.equals("POST")) {
                upload(ex, kind, body, u);
            } else {
                notAllowed(ex);
            }
        } else {
            StubServers.send(ex, 404, null, null);
        }
    }

    /** Diary POST: an array of {"entry": {...}}; 207 with one {statusCode} per item. */
    private void upload(HttpExchange ex, String kind, String body, UserData u) throws IOException {
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(body);
        } catch (RuntimeException e) {
            parsed = null;
        }
        if (parsed == null || !parsed.isJsonArray()) {
            message(ex, 400, "the body must be a JSON array of {\"entry\": {...}}");
            return;
        }
        JsonArray result = new JsonArray();
        for (JsonElement item : parsed.getAsJsonArray()) {
            JsonObject status = new JsonObject();
            try {
                if (!item.isJsonObject() || !item.getAsJsonObject().has("entry")
                        || !item.getAsJsonObject().get("entry").isJsonObject()) {
                    throw new IllegalArgumentException("an item must be {\"entry\": {...}}");
                }
                store(u, kind, item.getAsJsonObject().getAsJsonObject("entry"));
                status.addProperty("statusCode", 201);
            } catch (IllegalArgumentException e) {
                status.addProperty("statusCode", 400);
                status.addProperty("message", e.getMessage());
            }
            result.add(status);
        }
        json(ex, 207, result);
    }

    /** Checks and stores one entry of a kind; returns its new id. */
    private int store(UserData u, String kind, JsonObject e) {
        List<JsonObject> list = kindList(u, kind);
        String date = string(e.get("entryDate"));
        if (date == null || date.length() < 16) {
            throw new IllegalArgumentException("entryDate must be yyyy-MM-ddTHH:mm");
        }
        Double value = number(e.get("value"));
        if (value == null) throw new IllegalArgumentException("value must be a number");

        JsonObject r = new JsonObject();
        int id = nextId++;
        r.addProperty("id", id);
        r.add("value", e.get("value").getAsJsonPrimitive().isNumber() ? e.get("value") : new JsonPrimitive(value));
        r.addProperty("entryDate", date.length() == 16 ? date + ":00" : date);
        if (KINDS_WITH_METER.contains(kind)) {
            String device = string(e.get("deviceNumber"));
            r.addProperty("deviceNumber", device == null ? "" : device);
        }
        switch (kind) {
            case "glucose": {
                int mealType = integer(e.get("mealType"), 5);
                r.add("glucoseMetas", intArray(e.get("glucoseMetas")));
                r.addProperty("glucoseResultZone", zone(mealType, value));
                // The app sends hand-entered readings with glucoseResultValidity 0, which is no
                // validity (1 LO, 2 valid, 3 HI), and LO and HI as the boundary values 0.1 and
                // 55.4: a validity outside 1-3 is worked out from the value as those mean it.
                int validity = integer(e.get("glucoseResultValidity"), 0);
                if (validity < 1 || validity > 3) validity = value <= 0.1 ? 1 : value >= 55.4 ? 3 : 2;
                r.addProperty("glucoseResultValidity", validity);
                r.addProperty("mealType", mealType);
                break;
            }
            case "ketone":
                r.add("ketoneMetas", intArray(e.get("ketoneMetas")));
                break;
            case "meal": {
                String details = string(e.get("details"));
                r.addProperty("details", details == null ? "" : details);
                break;
            }
            case "medicine-intake": {
                String medicine = string(e.get("medicineId"));
                Integer medicineId = null;
                try {
                    if (medicine != null && !medicine.trim().isEmpty()) medicineId = Integer.valueOf(medicine.trim());
                } catch (NumberFormatException ignored) {
                    // not a catalogue id: stored as null, like the meter's own insulin ("")
                }
                r.addProperty("medicineId", medicineId);
                break;
            }
            case "physical-activity":
                r.addProperty("intensity", integer(e.get("intensity"), 0));
                r.addProperty("typeId", integer(e.get("typeId"), 0));
                break;
            case "feel": {
                String note = string(e.get("note"));
                r.addProperty("note", note == null ? "" : note);
                JsonElement ids = e.has("feelTypeIds") && !e.get("feelTypeIds").isJsonNull() ? e.get("feelTypeIds") : e.get("feelTypes");
                JsonArray types = new JsonArray();
                if (ids != null && ids.isJsonArray()) {
                    for (JsonElement t : ids.getAsJsonArray()) {
                        int typeId = t.isJsonObject() ? t.getAsJsonObject().get("id").getAsInt() : t.getAsInt();
                        JsonObject type = new JsonObject();
                        type.addProperty("id", typeId);
                        type.addProperty("name", nameOf(data.getAsJsonArray("feelTypes"), typeId));
                        types.add(type);
                    }
                }
                r.add("feelTypes", types);
                break;
            }
            default:
                break;
        }
        list.add(r);
        return id;
    }

    /** The GET form of a stored entry: deviceNumber replaced by meterDevice (the paired meter it names, else null). */
    private JsonObject render(UserData u, String kind, JsonObject r) {
        JsonObject o = r.deepCopy();
        JsonElement device = o.remove("deviceNumber");
        if (KINDS_WITH_METER.contains(kind)) {
            JsonObject meter = meter(u, device == null ? null : device.getAsString());
            o.add("meterDevice", meter == null ? JsonNull.INSTANCE : meter.deepCopy());
        }
        return o;
    }

    private void pairMeter(HttpExchange ex, String body, UserData u) throws IOException {
        // The body is read as JSON, as a real service reads it: {"deviceNumber": "..."}; a number
        // is taken as its text.
        String number;
        try {
            JsonElement n = gson.getAdapter(JsonElement.class).fromJson(body).getAsJsonObject().get("deviceNumber");
            number = n == null || n.isJsonNull() ? "" : n.getAsString();
        } catch (IOException | RuntimeException e) {
            number = "";
        }
        if (number.isEmpty()) {
            message(ex, 400, "deviceNumber is required");
            return;
        }
        JsonObject meter = meter(u, number);
        if (meter == null) {
            meter = new JsonObject();
            meter.addProperty("panelNumber", number);
            meter.addProperty("serialNumber", number);
            JsonObject type = data.getAsJsonArray("meterTypes").get(0).getAsJsonObject().deepCopy();
            meter.add("meterType", type);
            u.meters.add(meter);
        }
        json(ex, 201, meter);
    }

    private void patientMedicine(HttpExchange ex, String method, String id, String body, UserData u) throws IOException {
        if (id != null) {
            if (!method.equals("DELETE")) { notAllowed(ex); return; }
            u.patientMedicines.remove(Integer.valueOf(id));
            StubServers.send(ex, 200, null, null); // also for an id never added
        } else if (method.equals("GET")) {
            JsonArray a = new JsonArray();
            for (int ttt : u.patientMedicines) {
                JsonObject medicine = catalogue(ttt);
                if (medicine == null) continue;
                JsonObject o = medicine.deepCopy();
                o.remove("activeSubstanceType");
                a.add(o);
            }
            json(ex, 200, a);
        } else if (method.equals("POST")) {
            Integer ttt = null;
            try {
                ttt = JsonParser.parseString(body).getAsJsonObject().get("ttt").getAsInt();
            } catch (RuntimeException ignored) {
                // answered below
            }
            if (ttt == null || catalogue(ttt) == null) {
                message(ex, 400, "ttt must be the id of a medicine in the catalogue");
                return;
            }
            u.patientMedicines.add(ttt);
            StubServers.send(ex, 200, null, null);
        } else {
            notAllowed(ex);
        }
    }

    // ---- helpers ----

    private List<JsonObject> kindList(UserData u, String kind) {
        List<JsonObject> list = u.entries.get(kind);
        if (list == null) throw new IllegalArgumentException("unknown kind: " + kind + " (one of " + KINDS + ")");
        return list;
    }

    /** The paired meter whose serial number equals the given device number (numbers compared by value). */
    private static JsonObject meter(UserData u, String number) {
        if (number == null || number.trim().isEmpty()) return null;
        String n = number.trim();
        for (JsonObject m : u.meters) {
            String serial = m.get("serialNumber").getAsString();
            if (serial.equals(n) || (serial.matches("\\d+") && n.matches("\\d+")
                    && new BigInteger(serial).equals(new BigInteger(n)))) {
                return m;
            }
        }
        return null;
    }

    /** 1 low, 2 normal, 3 high against the range in force for the meal type (2 when there is none). */
    private int zone(int mealType, double value) {
        for (JsonElement e : data.getAsJsonArray("glucoseRanges")) {
            JsonObject range = e.getAsJsonObject();
            if (range.get("mealType").getAsInt() == mealType && range.get("invalidatedAt").isJsonNull()) {
                if (value < range.get("min").getAsDouble()) return 1;
                if (value > range.get("max").getAsDouble()) return 3;
                return 2;
            }
        }
        return 2;
    }

    private JsonObject catalogue(int ttt) {
        for (JsonElement e : data.getAsJsonArray("medicines")) {
            if (e.getAsJsonObject().get("id").getAsInt() == ttt) return e.getAsJsonObject();
        }
        return null;
    }

    private static String nameOf(JsonArray list, int id) {
        for (JsonElement e : list) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject().get("name").getAsString();
        }
        return null;
    }

    private static JsonArray limit(JsonArray a, Map<String, String> query) {
        int limit;
        try {
            limit = Integer.parseInt(query.get("LIMIT"));
        } catch (NumberFormatException e) {
            return a;
        }
        JsonArray out = new JsonArray();
        for (int i = 0; i < a.size() && i < limit; i++) out.add(a.get(i));
        return out;
    }

    private static String bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        return auth.substring(7).trim();
    }

    private static String string(JsonElement e) {
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static Double number(JsonElement e) {
        try {
            return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsDouble();
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static int integer(JsonElement e, int fallback) {
        Double d = number(e);
        return d == null ? fallback : d.intValue();
    }

    private static JsonArray intArray(JsonElement e) {
        JsonArray a = new JsonArray();
        if (e != null && e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) a.add(x.getAsInt());
        }
        return a;
    }

    /** A JSON tree as plain Java values: Integer/Long for whole numbers, Double otherwise. */
    private static Object toJava(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement x : e.getAsJsonArray()) list.add(toJava(x));
            return list;
        }
        if (e.isJsonObject()) return toMap(e.getAsJsonObject());
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isString()) return p.getAsString();
        String text = p.getAsString();
        if (text.matches("-?\\d+")) {
            long l = Long.parseLong(text);
            return l == (int) l ? Integer.valueOf((int) l) : Long.valueOf(l);
        }
        return p.getAsDouble();
    }

    private static Map<String, Object> toMap(JsonObject o) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> en : o.entrySet()) map.put(en.getKey(), toJava(en.getValue()));
        return map;
    }

    private void json(HttpExchange ex, int status, JsonElement body) throws IOException {
        StubServers.send(ex, status, "application/json; charset=utf-8", gson.toJson(body));
    }

    private void message(HttpExchange ex, int status, String message) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        json(ex, status, o);
    }

    private static void notAllowed(HttpExchange ex) throws IOException {
        StubServers.send(ex, 405, null, null);
    }
}
