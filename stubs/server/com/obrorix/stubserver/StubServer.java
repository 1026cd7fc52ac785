/*
 * A stand-in for the programme's back-end, written from this project's callers (the protocol as
 * the client in src/main/java implements it: smartLib's ObrorixApiBuilder, ObrorixApiHandler2,
 * URLFacto2, the controllers, and the loyaltyoperator threads that call the other pages).
 * It keeps its data in memory, starting from a seed JSON file, and computes every answer from it.
 */
package com.obrorix.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The back-end the app talks to: the entity endpoint apiv1/webapi.do (query, count, persist,
 * connect) and the pages badgage.do, GetItems.do, CardView.do, ImageUploader.do,
 * ImageProducer.do, retrieveCompParamFromGroupAndAsso.jsp, processLostMDP.jsp, TaskPM/task.jsp,
 * VersionsApplis.txt, imei.jsp, the account confirmation (processChangeParam.jsp,
 * firstMobileConnect.jsp) and the root (the caller's address, for the Wi-Fi dialog's
 * public address check). Pages are told apart by the last segment of the path.
 *
 * <p>Data: one list of JSON records per entity. Several client names share a list (see
 * {@link #table}): CompactFidelityMember and FidelityMember; the Group and User classes; every
 * event (AdEvent, GroupAdEvent, Sent coupons, FidResa reservations) lives in "AdEvent", told
 * apart by its type. Relations are stored as {"id":n} or a bare id and followed when a filter
 * nests into them.
 */
public final class StubServer {

    private static final String DATE = "yyyy-MM-dd HH:mm:ss";
    private static final Set<String> BOOLEANS = Set.of("status1", "status2", "status3", "used",
            "smsoptin", "emailoptin", "mailoptin", "partneroptin", "teloptin", "confirmed",
            "inherit", "publishable", "fidelOnly", "sharingMember", "visible", "npai");
    private static final Set<String> COUNTERS = Set.of("nbPoint", "cumulPoint", "nbCredit",
            "cumulCredit", "montantCA", "cumulCA");
    private static final Map<String, String> RELATIONS = Map.of("member", "FidelityMember",
            "group", "Group", "globalGroup", "Group", "associationGroup", "Group", "item", "Item",
            "campaign", "Campaign", "cause", "AdEvent", "user", "User", "card", "GiftCard",
            "entry", "SchedulerEntry");
    private static final String WRONG_AUTH = "Wrong basic authentification";
    /**
     * Read without an operator: the group chain (the app looks for its api key right after a card
     * login, before it holds any credentials) and the lists of values, criteria definitions and
     * users (read with the default credentials; the check-in asks whether a card is an operator's).
     */
    private static final Set<String> PUBLIC = Set.of("Group", "Lov", "CriteriaDef", "User");

    private final HttpServer http;
    private final Map<String, List<JSONObject>> tables = new LinkedHashMap<>();
    /** token given at connect -> id of the user it stands for */
    private final Map<String, String> tokens = new HashMap<>();

    private StubServer(JSONObject seed) throws IOException {
        for (Iterator<String> it = seed.keys(); it.hasNext(); ) {
            String name = it.next();
            JSONArray array = seed.optJSONArray(name);
            for (int i = 0; array != null && i < array.length(); i++) {
                list(name).add(array.optJSONObject(i));
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Reads the seed file and serves it on 127.0.0.1 on a free port. */
    public static StubServer start(Path seedJson) throws IOException {
        try {
            return new StubServer(new JSONObject(Files.readString(seedJson)));
        } catch (JSONException e) {
            throw new IOException("bad seed " + seedJson, e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * The stored records of an entity (any name the client uses, e.g. "Sent" gives the event list),
     * as a snapshot list of the live records.
     */
    public synchronized List<JSONObject> entities(String name) {
        return new ArrayList<>(list(name));
    }

    /** Adds a record to an entity, as data the back-end holds (a setting, a member...). */
    public synchronized void add(String name, JSONObject record) {
        list(name).add(record);
    }

    static String table(String entityName) {
        String name = entityName.substring(entityName.lastIndexOf('.') + 1);
        switch (name) {
            case "CompactFidelityMember":
                return "FidelityMember";
            case "RestrictedGroup":
                return "Group";
            case "RestrictedUser":
                return "User";
            case "Sent":
            case "FidResa":
            case "GroupAdEvent":
            case "SchedulerResa":
                return "AdEvent";
            case "SMS":
                return "Campaign";
            default:
                return name;
        }
    }

    private List<JSONObject> list(String name) {
        return tables.computeIfAbsent(table(name), k -> new ArrayList<>());
    }

    // ---------------------------------------------------------------- HTTP

    private static final class Request {
        HttpExchange ex;
        String body;
        Map<String, String> query;
        Map<String, String> form;
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] bytes;
        /** where a redirect (303) goes, null otherwise */
        String location;

        Reply(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }

        static Reply json(Object json) {
            return new Reply(200, "application/json;charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(int status, String text) {
            return new Reply(status, "text/plain;charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply html(String html) {
            return new Reply(200, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Request r = new Request();
            r.ex = ex;
            r.body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            r.query = params(ex.getRequestURI().getRawQuery());
            r.form = params(r.body);
            String path = ex.getRequestURI().getPath();
            String page = path.substring(path.lastIndexOf('/') + 1);
            synchronized (this) {
                reply = route(page, r);
            }
        } catch (Exception e) {
            reply = Reply.text(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.location != null) {
            ex.getResponseHeaders().set("Location", reply.location);
        }
        ex.sendResponseHeaders(reply.status, reply.bytes.length == 0 ? -1 : reply.bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.bytes);
        }
    }

    private Reply route(String page, Request r) throws JSONException {
        switch (page) {
            case "webapi.do":
                return webApi(r);
            case "badgage.do":
                return badgage(r);
            case "GetItems.do":
                return items(r);
            case "CardView.do":
                return cardView(r);
            case "ImageUploader.do":
                return imageUploader(r);
            case "ImageProducer.do":
                return imageProducer(r);
            case "retrieveCompParamFromGroupAndAsso.jsp":
                return compParams(r);
            case "processLostMDP.jsp":
                return lostPassword(r);
            case "processChangeParam.jsp":
                return confirmAccount(r);
            case "firstMobileConnect.jsp":
                return Reply.html("<html><body><p>Your account is confirmed.</p></body></html>");
            case "task.jsp":
                return task(r);
            case "VersionsApplis.txt":
                return versions();
            case "imei.jsp":
                return imei(r);
            case "":
                // the public address check (checkip) asked of the server root: the caller's address
                return Reply.text(200, r.ex.getRemoteAddress().getAddress().getHostAddress());
            default:
                return Reply.text(404, "Not found: " + page);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        in.transferTo(buffer);
        return buffer.toByteArray();
    }

    /** Form or query text: a=1&b=2, values URL-decoded; a key without "=" maps to "". */
    private static Map<String, String> params(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(decode(key), decode(value));
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    // ---------------------------------------------------------------- authentication

    /** Who a request is from: an operator (user) or a member, and the group acting. */
    private static final class Auth {
        JSONObject user;
        JSONObject member;
        JSONObject group;
    }

    /**
     * Basic credentials are "apikey;login:password". The password is the operator's own or a token
     * given by connect; a member's pseudo and pass are taken too.
     */
    private Auth auth(Request r) {
        String[] credentials = credentials(r);
        if (credentials == null || credentials[0].isEmpty() || credentials[1].isEmpty()) {
            return null;
        }
        Auth a = new Auth();
        for (JSONObject user : list("User")) {
            if (credentials[0].equalsIgnoreCase(user.optString("login"))
                    && (credentials[1].equals(user.optString("password"))
                    || id(user).equals(tokens.get(credentials[1])))) {
                a.user = user;
                a.group = related("group", user.opt("group"));
                return a;
            }
        }
        for (JSONObject member : list("FidelityMember")) {
            if (credentials[0].equals(member.optString("pseudo")) && credentials[1].equals(member.optString("pass"))) {
                a.member = member;
                a.group = related("group", member.opt("group"));
                return a;
            }
        }
        return null;
    }

    /** {login, password} of the Basic header, null without one. */
    private static String[] credentials(Request r) {
        String header = r.ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String text;
        try {
            text = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        text = text.substring(text.indexOf(';') + 1);
        int colon = text.indexOf(':');
        return colon < 0 ? new String[]{text, ""} : new String[]{text.substring(0, colon), text.substring(colon + 1)};
    }

    // ---------------------------------------------------------------- apiv1/webapi.do

    private Reply webApi(Request r) throws JSONException {
        if (r.query.containsKey("isup")) {
            return Reply.json(apiReturn("OK", "up"));
        }
        if (r.form.containsKey("json_header")) {
            return connect(r, new JSONObject(r.form.get("json_header")));
        }
        JSONObject data = new JSONObject(r.form.getOrDefault("json_data", "{}"));
        if (!data.keys().hasNext()) {
            return Reply.json(apiError("", "No entity given"));
        }
        String entity = data.keys().next();
        JSONObject object = data.optJSONObject(entity);
        if (object == null) {
            object = new JSONObject();
        }
        boolean put = "PUT".equals(r.ex.getRequestMethod());
        Auth auth = auth(r);
        if (auth == null && (put || !PUBLIC.contains(table(entity)))) {
            return Reply.json(apiError("3002", WRONG_AUTH));
        }
        if (put) {
            try {
                return Reply.json(persist(auth, entity, object));
            } catch (ApiError e) {
                return Reply.json(apiError(e.code, e.getMessage()));
            }
        }
        return Reply.json(query(entity, object, r.query));
    }

    private JSONObject query(String entity, JSONObject filter, Map<String, String> query) throws JSONException {
        String table = table(entity);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject rec : list(table)) {
            if (Query.matchesAll(rec, filter, this::related)) {
                found.add(rec);
            }
        }
        Query.sort(found, query.get("ORDERBY"));
        if ("count".equals(query.get("action"))) {
            return apiReturn("OK", String.valueOf(found.size()));
        }
        if (query.containsKey("LIMITOFFSET") && query.containsKey("LIMITROWCOUNT")) {
            int from = Math.min(found.size(), Integer.parseInt(query.get("LIMITOFFSET")));
            int to = Math.min(found.size(), from + Integer.parseInt(query.get("LIMITROWCOUNT")));
            found = found.subList(from, to);
        }
        if (found.isEmpty()) {
            return apiReturn("OK", "No object found");
        }
        // com.obrorix.secu.Group is the full group, with its api key; the other names restrict it
        boolean full = entity.equals("com.obrorix.secu.Group");
        JSONArray array = new JSONArray();
        for (JSONObject rec : found) {
            array.put(out(table, rec, full));
        }
        return new JSONObject().put("list", array);
    }

    /** Logs in by login and password (or a token connect gave before), or by a card uid. */
    private Reply connect(Request r, JSONObject header) throws JSONException {
        String[] credentials = credentials(r);
        JSONObject user = null;
        for (JSONObject u : list("User")) {
            boolean byLogin = header.has("login") && credentials != null
                    && header.optString("login").equalsIgnoreCase(u.optString("login"))
                    && (credentials[1].equals(u.optString("password")) || id(u).equals(tokens.get(credentials[1])));
            boolean byCard = header.has("uid") && !header.optString("uid").isEmpty()
                    && header.optString("uid").equalsIgnoreCase(u.optString("uid"));
            if (byLogin || byCard) {
                user = u;
                break;
            }
        }
        if (user == null) {
            return Reply.json(apiError("3002", "Wrong login or password"));
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, id(user));
        JSONObject answer = apiReturn("OK", "");
        answer.getJSONObject("ApiReturn").put("token", token)
                .put("data", new JSONObject().put("User", out("User", user, false)));
        return Reply.json(answer);
    }

    private static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final String code;

        ApiError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private JSONObject persist(Auth auth, String entity, JSONObject object) throws JSONException, ApiError {
        String table = table(entity);
        JSONObject sent = new JSONObject(object.toString());
        for (String field : BOOLEANS) {
            if (sent.has(field) && !sent.isNull(field)) {
                sent.put(field, "1".equals(Query.norm(sent.get(field))));
            }
        }
        switch (table) {
            case "FidelityMember":
                return saveMember(sent);
            case "AdEvent":
                return saveEvent(auth, entity, sent);
            case "GiftCard":
                return saveGiftCard(sent);
            case "GiftCardEvent":
                return giftCardEvent(sent);
            default:
                return ok(store(table, sent), null);
        }
    }

    /** Updates the record with the id sent, or adds a new one with the next id. */
    private JSONObject store(String table, JSONObject sent) throws JSONException, ApiError {
        if (sent.has("id") && !sent.isNull("id")) {
            JSONObject rec = byId(table, sent.opt("id"));
            if (rec == null) {
                throw new ApiError("", "No object found with id " + sent.opt("id"));
            }
            merge(rec, sent, Collections.emptySet());
            return rec;
        }
        sent.put("id", nextId(table));
        list(table).add(sent);
        return sent;
    }

    private static void merge(JSONObject rec, JSONObject sent, Set<String> skip) throws JSONException {
        for (Iterator<String> it = sent.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!"id".equals(key) && !skip.contains(key)) {
                rec.put(key, sent.get(key));
            }
        }
    }

    /** A member's counters only change through events, so a save leaves them as they are. */
    private JSONObject saveMember(JSONObject sent) throws JSONException, ApiError {
        JSONObject group = related("group", sent.opt("group"));
        JSONObject member;
        if (sent.has("id") && !sent.isNull("id")) {
            member = byId("FidelityMember", sent.opt("id"));
            if (member == null) {
                throw new ApiError("", "No object found with id " + sent.opt("id"));
            }
            merge(member, sent, COUNTERS);
        } else {
            if (group == null || byId("Group", group.opt("id")) == null) {
                throw new ApiError("", "A member needs a group");
            }
            member = sent;
            member.put("id", nextId("FidelityMember"));
            for (String counter : COUNTERS) {
                if (!member.has(counter)) {
                    member.put(counter, counter.endsWith("Point") ? 0 : 0.0);
                }
            }
            if (!member.has("actif")) {
                member.put("actif", "1");
            }
            if (!member.has("uniqueId")) {
                member.put("uniqueId", UUID.randomUUID().toString());
            }
            if (!member.has("dateCreate")) {
                member.put("dateCreate", now());
            }
            list("FidelityMember").add(member);
        }
        if (group != null && byId("Group", group.opt("id")) != null) {
            JSONObject g = byId("Group", group.opt("id"));
            member.put("group", new JSONObject().put("id", g.opt("id")));
            member.put("globalGroup", g.opt("globalGroup"));
        }
        JSONObject address = member.optJSONObject("address");
        if (address != null && !address.has("id")) {
            address.put("id", nextAddressId());
        }
        member.put("dateUpdate", now());
        return ok(member, null);
    }

    private int nextAddressId() {
        int max = 0;
        for (JSONObject member : list("FidelityMember")) {
            JSONObject address = member.optJSONObject("address");
            if (address != null) {
                max = Math.max(max, address.optInt("id"));
            }
        }
        return max + 1;
    }

    /**
     * Every event kind. With an id it updates the event (status2 marks a coupon or a gift used);
     * without one it stores a new event and applies it to its member.
     */
    private JSONObject saveEvent(Auth auth, String entity, JSONObject sent) throws JSONException, ApiError {
        if (sent.has("id") && !sent.isNull("id")) {
            JSONObject event = store("AdEvent", sent);
            if ("COUPON".equals(event.optString("type")) && event.optBoolean("status2")) {
                event.put("used", true);
            }
            return ok(event, null);
        }
        JSONObject event = sent;
        if (!event.has("type") && entity.endsWith("Sent")) {
            event.put("type", "COUPON");
        }
        if (!event.has("date")) {
            event.put("date", now());
        }
        if (!event.has("group") && auth.group != null) {
            event.put("group", new JSONObject().put("id", auth.group.opt("id")));
        }
        if (!event.has("user") && auth.user != null) {
            event.put("user", new JSONObject().put("id", auth.user.opt("id")));
        }
        Object memberRef = event.opt("member");
        JSONObject member = memberRef == null ? null : byId("FidelityMember",
                memberRef instanceof JSONObject ? ((JSONObject) memberRef).opt("id") : memberRef);
        if (member != null) {
            event.put("member", new JSONObject().put("id", member.opt("id")));
        }
        String type = event.optString("type");
        JSONObject outor = null;
        switch (type) {
            case "addPoint":
            case "addCredit":
            case "addCA":
                if (member == null) {
                    throw new ApiError("", "No member for the event");
                }
                count(member, type, event.optDouble("fvalue", 0),
                        memberRef instanceof JSONObject ? (JSONObject) memberRef : new JSONObject(),
                        event.optString("univers"));
                break;
            case "RESA":
                if (member == null) {
                    throw new ApiError("", "No member for the reservation");
                }
                long points = Math.round(event.optDouble("fvalue", 0) * event.optInt("quantity", 1));
                if (member.optLong("nbPoint") < points) {
                    throw new ApiError("", "Not enough points");
                }
                member.put("nbPoint", member.optLong("nbPoint") - points);
                break;
            case "usedcoupon":
                JSONObject cause = event.optJSONObject("cause");
                JSONObject coupon = cause == null ? null : byId("AdEvent", cause.opt("id"));
                if (coupon != null) {
                    coupon.put("used", true);
                }
                break;
            default:
                break;
        }
        event.put("id", nextId("AdEvent"));
        list("AdEvent").add(event);
        if (member != null) {
            member.put("dateUpdate", now());
            if ("BADGE".equals(type) && "CHECKIN".equals(event.optString("univers"))) {
                outor = checkinOutor(member);
            }
        }
        return ok(event, outor);
    }

    /**
     * addPoint / addCredit / addCA on the member. When the client has worked out the new total
     * itself it sends it in the member object, and that total is kept. An addPoint whose univers
     * names one of the group's MULTI_CN counters goes to that criteria counter instead.
     */
    private void count(JSONObject member, String type, double value, JSONObject sentMember, String univers) throws JSONException {
        if ("addPoint".equals(type) && !univers.isEmpty()) {
            String counter = multiCounter(member, univers);
            if (counter != null) {
                JSONObject criteria = member.optJSONObject("criteria");
                if (criteria == null) {
                    criteria = new JSONObject();
                    member.put("criteria", criteria);
                }
                criteria.put(counter, criteria.optDouble(counter, 0) + value);
                return;
            }
        }
        String field = "addPoint".equals(type) ? "nbPoint" : "addCredit".equals(type) ? "nbCredit" : "montantCA";
        String cumul = "addPoint".equals(type) ? "cumulPoint" : "addCredit".equals(type) ? "cumulCredit" : "cumulCA";
        double old = member.optDouble(field, 0);
        double total = old + value;
        String given = Query.norm(sentMember.opt(field));
        if (given != null && given.matches("-?[0-9.]+")) {
            total = Double.parseDouble(given);
        }
        double cumul0 = member.optDouble(cumul, 0);
        if ("addPoint".equals(type)) {
            member.put(field, Math.round(total));
            member.put(cumul, Math.round(cumul0 + Math.max(0, total - old)));
        } else {
            member.put(field, money(total));
            member.put(cumul, money(cumul0 + ("addCA".equals(type) ? total - old : Math.max(0, total - old))));
        }
    }

    private static double money(double d) {
        return Math.round(d * 100) / 100.0;
    }

    /** "cn<id>" of the MULTI_CN entry titled univers in the member's group, e.g. [MULTI_CN:1;10;coffee;a.png;b.png]. */
    private String multiCounter(JSONObject member, String univers) {
        JSONObject group = related("group", member.opt("group"));
        String param = group == null ? null : param(group, "FID_PROGRAM", "MULTI_CN");
        if (param == null && group != null) {
            param = param(group, "SYS", "MULTI_CN");
        }
        if (param == null || param.length() < 2) {
            return null;
        }
        String[] entries = param.substring(1, param.length() - 1).split("MULTI_CN");
        for (String entry : entries) {
            String[] parts = entry.substring(entry.indexOf(':') + 1).replace(",", "").trim().split(";");
            if (parts.length > 2 && univers.equals(parts[2])) {
                return "cn" + parts[0].trim();
            }
        }
        return null;
    }

    /**
     * What the check-in shows: always a text; a birthday greeting on the member's birthday, or
     * fireworks when the visit fills the group's stamp card (CardView nbStamp).
     */
    private JSONObject checkinOutor(JSONObject member) throws JSONException {
        int visits = 0;
        for (JSONObject event : list("AdEvent")) {
            if ("BADGE".equals(event.optString("type")) && "CHECKIN".equals(event.optString("univers"))
                    && id(member).equals(Query.norm(refId(event.opt("member"))))) {
                visits++;
            }
        }
        JSONObject outor = new JSONObject();
        int stamps = cardFor(related("group", member.opt("group"))).optInt("nbStamp", 0);
        String birthday = member.optString("birthday");
        String today = now().substring(4, 10);
        String anim = null;
        if (birthday.length() >= 10 && birthday.substring(4, 10).equals(today)) {
            anim = "birthday";
        } else if (stamps > 0 && visits % stamps == 0) {
            anim = "fireworks";
        }
        if (anim != null) {
            outor.put("anim", new JSONObject().put("type", anim));
        }
        outor.put("out", member.optString("firstname") + " " + member.optString("name") + " : "
                + (stamps > 0 ? (visits % stamps == 0 ? stamps : visits % stamps) + "/" + stamps : String.valueOf(visits)));
        return outor;
    }

    /** A gift card made from a gift FidelityCard of the same number; 5001 status, 43 assigned. */
    private JSONObject saveGiftCard(JSONObject sent) throws JSONException, ApiError {
        if (sent.has("id")) {
            return ok(store("GiftCard", sent), null);
        }
        String number = sent.optString("cardnumber");
        JSONObject fidelityCard = null;
        for (JSONObject card : list("FidelityCard")) {
            if (number.equals(card.optString("cardnumber")) && "OBRORIX_GIFTCARD".equals(card.optString("systemType"))) {
                fidelityCard = card;
            }
        }
        if (fidelityCard == null) {
            throw new ApiError("", "No gift card number " + number);
        }
        if (Set.of("DISABLED", "USED", "EXPIRED", "DELETED").contains(fidelityCard.optString("status"))) {
            throw new ApiError("5001", "Card status " + fidelityCard.optString("status"));
        }
        JSONObject existing = null;
        for (JSONObject card : list("GiftCard")) {
            if (number.equals(card.optString("cardnumber"))) {
                existing = card;
            }
        }
        if (existing != null) {
            if (existing.has("member") || !sent.has("member")) {
                throw new ApiError("43", "Card already assigned");
            }
            existing.put("member", sent.get("member"));
            return ok(existing, null);
        }
        JSONObject card = new JSONObject().put("cardnumber", number).put("uid", fidelityCard.optString("rfid"))
                .put("credit", 0.0).put("status", "ACTIVE").put("cvv2", fidelityCard.optString("cvv"))
                .put("globalGroup", fidelityCard.opt("idGlobalGroup"));
        if (sent.has("member")) {
            card.put("member", sent.get("member"));
        }
        return ok(store("GiftCard", card), null);
    }

    /** addCredit / addDebit on the card found by card{loadFromKeys{cardnumber}}; 3014 not unique. */
    private JSONObject giftCardEvent(JSONObject sent) throws JSONException, ApiError {
        JSONObject card = sent.optJSONObject("card");
        JSONObject keys = card == null ? null : card.optJSONObject("loadFromKeys");
        List<JSONObject> cards = new ArrayList<>();
        for (JSONObject c : list("GiftCard")) {
            if (keys != null ? Query.matchesAll(c, keys, this::related) : card != null && id(c).equals(Query.norm(card.opt("id")))) {
                cards.add(c);
            }
        }
        if (cards.size() > 1) {
            throw new ApiError("3014", "Card number not unique");
        }
        if (cards.isEmpty()) {
            throw new ApiError("", "No object found");
        }
        JSONObject giftCard = cards.get(0);
        if (!"ACTIVE".equals(giftCard.optString("status"))) {
            throw new ApiError("5001", "Card status " + giftCard.optString("status"));
        }
        double value = sent.optDouble("fvalue", 0);
        double credit = giftCard.optDouble("credit", 0);
        if ("addDebit".equals(sent.optString("type"))) {
            if (value > credit) {
                throw new ApiError("", "Not enough credit");
            }
            value = -value;
        }
        giftCard.put("credit", money(credit + value));
        sent.put("card", new JSONObject().put("id", giftCard.opt("id")));
        sent.put("date", now());
        return ok(store("GiftCardEvent", sent), null);
    }

    // ---------------------------------------------------------------- other pages

    /**
     * The member of the group with this card (uid or number; a uid may also be the member's card
     * number or uniqueId, as the app's loadFromUid reads it); a known card gives {} so the app goes on.
     */
    private Reply badgage(Request r) throws JSONException {
        Auth auth = auth(r);
        if (auth == null) {
            return Reply.json(new JSONObject().put("result", "error").put("message", WRONG_AUTH).put("code", "3002"));
        }
        String uid = r.query.getOrDefault("uid", "");
        String number = r.query.getOrDefault("cardNumber", "");
        JSONObject group = byId("Group", r.query.get("idGroup"));
        // a uid that is a registered mobile's IMEI stands for that mobile's member
        JSONObject mobile = uid.isEmpty() ? null : mobile(uid);
        String mobileMember = mobile == null ? null : Query.norm(refId(mobile.opt("member")));
        for (JSONObject member : list("FidelityMember")) {
            if (group != null && id(group).equals(Query.norm(refId(member.opt("group"))))
                    && (!uid.isEmpty() && (uid.equalsIgnoreCase(member.optString("uid"))
                    || uid.equalsIgnoreCase(member.optString("cardnumber")) || uid.equalsIgnoreCase(member.optString("uniqueId"))
                    || id(member).equals(mobileMember))
                    || !number.isEmpty() && number.equalsIgnoreCase(member.optString("cardnumber")))) {
                JSONObject answer = new JSONObject();
                if (!"0".equals(member.optString("actif"))) {
                    JSONObject event = new JSONObject().put("type", "BADGE").put("univers", "CHECKIN")
                            .put("fvalue", 1.0).put("member", new JSONObject().put("id", member.opt("id")))
                            .put("group", new JSONObject().put("id", group.opt("id")));
                    if (auth.user != null) {
                        event.put("user", new JSONObject().put("id", auth.user.opt("id")));
                    }
                    try {
                        JSONObject saved = saveEvent(auth, "AdEvent", event);
                        answer.put("outor", saved.getJSONObject("ApiReturn").get("outor"));
                    } catch (ApiError e) {
                        return Reply.json(new JSONObject().put("result", "error").put("message", e.getMessage()));
                    }
                }
                return Reply.json(answer.put("FidelityMember", out("FidelityMember", member, false)));
            }
        }
        boolean known = false;
        for (String[] where : new String[][]{{"FidelityMember", "uid", "cardnumber"},
                {"FidelityCard", "rfid", "cardnumber"}, {"User", "uid", "cardNumber"}}) {
            for (JSONObject rec : list(where[0])) {
                known |= !uid.isEmpty() && uid.equalsIgnoreCase(rec.optString(where[1]))
                        || !number.isEmpty() && number.equalsIgnoreCase(rec.optString(where[2]));
            }
        }
        if (known || group != null && "1".equals(Query.norm(param(group, "SYS", "MANAGE_CARD_OPEN")))) {
            return Reply.json(new JSONObject());
        }
        return Reply.json(new JSONObject().put("result", "error").put("message", "Unknown card").put("code", "41"));
    }

    /**
     * The catalogue open now for the group: its own items and, unless onlyMe, the inherited items
     * of its global and association groups.
     */
    private Reply items(Request r) throws JSONException {
        if (auth(r) == null) {
            return Reply.json(new JSONObject().put("code", "ERROR").put("message", WRONG_AUTH));
        }
        JSONObject group = byId("Group", r.query.get("idGroup"));
        if (group == null) {
            return Reply.json(new JSONObject().put("code", "ERROR").put("message", "No object found"));
        }
        Set<String> parents = new LinkedHashSet<>();
        if (!"true".equals(r.query.get("onlyMe"))) {
            parents.add(Query.norm(group.opt("globalGroup")));
            parents.add(Query.norm(group.opt("associationGroup")));
        }
        String now = now();
        JSONArray array = new JSONArray();
        for (JSONObject item : list("Item")) {
            String itemGroup = Query.norm(refId(item.opt("group")));
            JSONObject catalog = item.optJSONObject("catalog");
            boolean mine = id(group).equals(itemGroup) || item.optBoolean("inherit") && parents.contains(itemGroup);
            boolean open = within(item.optString("startDate"), item.optString("endDate"), now)
                    && (catalog == null || within(catalog.optString("dateValidFrom"), catalog.optString("dateValidUntil"), now));
            if (mine && open) {
                array.put(out("Item", item, false));
            }
        }
        return Reply.json(array);
    }

    private static boolean within(String from, String until, String now) {
        return (from.isEmpty() || from.compareTo(now) <= 0) && (until.isEmpty() || until.compareTo(now) >= 0);
    }

    /** The group's stamp card (or its global group's); image names become ImageProducer links. */
    private Reply cardView(Request r) throws JSONException {
        JSONObject card = cardFor(byId("Group", r.query.get("idGroup")));
        JSONObject answer = new JSONObject();
        for (String field : new String[]{"background", "logo", "buffer"}) {
            String image = card.optString(field);
            if (!image.isEmpty() && !image.contains("://")) {
                image = "http://" + r.ex.getRequestHeaders().getFirst("Host")
                        + "/loyaltyoperator/ImageProducer.do?filename=" + image;
            }
            answer.put(field, image);
        }
        answer.put("description", card.optString("description")).put("nbStamp", card.optInt("nbStamp", -1))
                .put("tags", card.optString("tags"));
        return Reply.json(answer);
    }

    private JSONObject cardFor(JSONObject group) {
        for (int pass = 0; pass < 2 && group != null; pass++) {
            for (JSONObject card : list("CardView")) {
                if (id(group).equals(Query.norm(refId(card.opt("group"))))) {
                    return card;
                }
            }
            group = related("group", group.opt("globalGroup"));
        }
        return new JSONObject();
    }

    /** Stores the member's photo (Base64 in the form, form-decoded as a server does) and names it on the member. */
    private Reply imageUploader(Request r) throws JSONException {
        if (auth(r) == null) {
            return Reply.json(new JSONObject().put("ERROR", WRONG_AUTH));
        }
        Map<String, String> raw = new HashMap<>();
        for (String pair : r.body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                raw.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
            }
        }
        JSONObject member = byId("FidelityMember", raw.getOrDefault("idMember", r.query.get("idMember")));
        if (member == null) {
            return Reply.json(new JSONObject().put("ERROR", "Unknown member"));
        }
        byte[] photo;
        try {
            photo = Base64.getMimeDecoder().decode(raw.getOrDefault("photo", ""));
        } catch (IllegalArgumentException e) {
            return Reply.json(new JSONObject().put("ERROR", "Bad photo"));
        }
        if (photo.length == 0) {
            return Reply.json(new JSONObject().put("ERROR", "No photo"));
        }
        String type = raw.getOrDefault("type", "jpeg");
        String filename = "member_" + id(member) + "_" + nextId("Image") + "." + ("jpeg".equals(type) ? "jpg" : type);
        list("Image").add(new JSONObject().put("id", nextId("Image")).put("filename", filename)
                .put("contentType", "image/" + type).put("data", Base64.getEncoder().encodeToString(photo)));
        member.put("image", filename).put("dateUpdate", now());
        return Reply.json(new JSONObject().put("image", filename));
    }

    /** A stored image by file name; CLIENT_CUSTO is the custo text of the caller's group. */
    private Reply imageProducer(Request r) throws JSONException {
        String filename = r.query.getOrDefault("filename", "");
        if ("CLIENT_CUSTO".equals(filename)) {
            Auth auth = auth(r);
            if (auth == null) {
                return Reply.text(401, WRONG_AUTH);
            }
            return Reply.text(200, custo(auth.group));
        }
        for (JSONObject image : list("Image")) {
            if (filename.equals(image.optString("filename"))) {
                return new Reply(200, image.optString("contentType", "application/octet-stream"),
                        Base64.getMimeDecoder().decode(image.optString("data")));
            }
        }
        return Reply.text(404, "No image " + filename);
    }

    private String custo(JSONObject group) {
        for (JSONObject custo : list("Custo")) {
            if (group != null && id(group).equals(Query.norm(refId(custo.opt("group"))))) {
                return custo.optString("CLIENT_CUSTO");
            }
        }
        return "";
    }

    /**
     * The caller's group settings: CLIENT_CUSTO, its CriteriaDef (else the global group's), its
     * SmsSender, and the comp params of the group, its global and its association group by id.
     */
    private Reply compParams(Request r) throws JSONException {
        Auth auth = auth(r);
        if (auth == null || auth.group == null) {
            return Reply.json(apiError("3002", WRONG_AUTH));
        }
        JSONObject group = auth.group;
        JSONObject values = new JSONObject();
        String custo = custo(group);
        if (!custo.isEmpty()) {
            values.put("CLIENT_CUSTO", custo);
        }
        JSONArray defs = criteriaDefs(group);
        if (defs.length() == 0) {
            JSONObject global = related("group", group.opt("globalGroup"));
            if (global != null) {
                defs = criteriaDefs(global);
            }
        }
        values.put("CriteriaDef", defs);
        for (JSONObject sms : list("SmsSender")) {
            if (id(group).equals(Query.norm(refId(sms.opt("group"))))) {
                JSONObject copy = new JSONObject(sms.toString());
                copy.remove("group");
                copy.remove("id");
                values.put("SmsSender", copy);
            }
        }
        Set<String> ids = new LinkedHashSet<>();
        ids.add(id(group));
        for (String parent : new String[]{"globalGroup", "associationGroup"}) {
            String parentId = Query.norm(group.opt(parent));
            if (parentId != null) {
                ids.add(parentId);
            }
        }
        for (String groupId : ids) {
            JSONArray params = new JSONArray();
            for (JSONObject param : list("CompParam")) {
                if (groupId.equals(Query.norm(refId(param.opt("group"))))) {
                    JSONObject copy = new JSONObject(param.toString());
                    copy.remove("group");
                    copy.remove("id");
                    params.put(copy);
                }
            }
            values.put(groupId, params);
        }
        return Reply.json(new JSONObject().put("values", values));
    }

    private JSONArray criteriaDefs(JSONObject group) throws JSONException {
        JSONArray defs = new JSONArray();
        for (JSONObject def : list("CriteriaDef")) {
            if (id(group).equals(Query.norm(refId(def.opt("group")))) && def.optBoolean("visible", true)) {
                defs.put(new JSONObject(def.toString()));
            }
        }
        return defs;
    }

    /** param value of the group's comp params, or null. */
    private String param(JSONObject group, String typeComp, String name) {
        for (JSONObject param : list("CompParam")) {
            if (id(group).equals(Query.norm(refId(param.opt("group"))))
                    && typeComp.equals(param.optString("typeComp")) && name.equals(param.optString("paramName"))) {
                return param.optString("paramValue");
            }
        }
        return null;
    }

    /** Records a reset request for the operator with this login or e-mail. */
    private Reply lostPassword(Request r) throws JSONException {
        String emailLogin = r.form.getOrDefault("emailLogin", "");
        JSONObject request = new JSONObject().put("emailLogin", emailLogin).put("date", now());
        for (JSONObject user : list("User")) {
            if (!emailLogin.isEmpty() && (emailLogin.equalsIgnoreCase(user.optString("login"))
                    || emailLogin.equalsIgnoreCase(user.optString("email")))) {
                request.put("user", new JSONObject().put("id", user.opt("id")));
            }
        }
        request.put("id", nextId("LostPassword"));
        list("LostPassword").add(request);
        return Reply.text(200, request.has("user") ? "OK" : "UNKNOWN");
    }

    /**
     * The account confirmation of a new operator: GET answers the form for the operator of the
     * Basic credentials; its POST (signed by them or by the form's session) confirms the operator,
     * gives the operator's group an api key when it has none and redirects to gotoUrl?done=done.
     */
    private Reply confirmAccount(Request r) throws JSONException {
        Auth auth = auth(r);
        JSONObject user = auth != null ? auth.user : byId("User", tokens.get(r.form.getOrDefault("session", "")));
        if (user == null) {
            return Reply.text(401, WRONG_AUTH);
        }
        String gotoUrl = r.form.getOrDefault("gotoUrl", r.query.getOrDefault("gotoUrl", ""));
        if (!"POST".equals(r.ex.getRequestMethod())) {
            String session = UUID.randomUUID().toString();
            tokens.put(session, id(user));
            return Reply.html("<html><body><form method=\"post\" action=\"processChangeParam.jsp\"><p>"
                    + escape(user.optString("firstname") + " " + user.optString("name"))
                    + ", confirm your account.</p>" + hidden("session", session) + hidden("gotoUrl", gotoUrl)
                    + "<input type=\"submit\" value=\"Confirm\"></form></body></html>");
        }
        user.put("confirmed", true);
        JSONObject group = related("group", user.opt("group"));
        if (group != null && group.optString("apikey").isEmpty()) {
            group.put("apikey", "AK-" + UUID.randomUUID());
        }
        Reply redirect = new Reply(303, "text/plain;charset=UTF-8", new byte[0]);
        redirect.location = gotoUrl + "?done=done";
        return redirect;
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + escape(value) + "\">";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    /** Stores a support message sent from the app. */
    private Reply task(Request r) throws JSONException {
        Auth auth = auth(r);
        if (auth == null) {
            return Reply.text(401, WRONG_AUTH);
        }
        JSONObject task = new JSONObject();
        for (Map.Entry<String, String> field : r.form.entrySet()) {
            task.put(field.getKey().startsWith("task.") ? field.getKey().substring(5) : field.getKey(), field.getValue());
        }
        task.put("date", now()).put("id", nextId("Task"));
        if (auth.user != null) {
            task.put("user", new JSONObject().put("id", auth.user.opt("id")));
        }
        list("Task").add(task);
        return Reply.text(200, "OK");
    }

    /** Properties: app=version, app_code=code, app_path=path for each VersionsApplis record. */
    private Reply versions() {
        StringBuilder text = new StringBuilder();
        for (JSONObject app : list("VersionsApplis")) {
            String name = app.optString("app");
            text.append(name).append('=').append(app.optString("version")).append('\n')
                    .append(name).append("_code=").append(app.optString("code")).append('\n')
                    .append(name).append("_path=").append(app.optString("path")).append('\n');
        }
        return Reply.text(200, text.toString());
    }

    /** "memberId;operatorId;" of the mobile with this IMEI, empty when unknown. */
    private Reply imei(Request r) {
        JSONObject mobile = mobile(r.query.get("imei"));
        return Reply.text(200, mobile == null ? "" : Query.norm(refId(mobile.opt("member"))) + ";"
                + Query.norm(refId(mobile.opt("user"))) + ";");
    }

    /** The registered mobile with this IMEI, null when none. */
    private JSONObject mobile(String imei) {
        for (JSONObject mobile : list("Mobile")) {
            if (mobile.optString("imei").equals(imei)) {
                return mobile;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- records

    private static String id(JSONObject rec) {
        return String.valueOf(Query.norm(rec.opt("id")));
    }

    private static Object refId(Object ref) {
        return ref instanceof JSONObject ? ((JSONObject) ref).opt("id") : ref;
    }

    private JSONObject byId(String table, Object id) {
        String wanted = Query.norm(id);
        if (wanted == null) {
            return null;
        }
        for (JSONObject rec : list(table)) {
            if (wanted.equals(Query.norm(rec.opt("id")))) {
                return rec;
            }
        }
        return null;
    }

    private int nextId(String table) {
        int max = 0;
        for (JSONObject rec : list(table)) {
            max = Math.max(max, rec.optInt("id"));
        }
        return max + 1;
    }

    /** The record a relation field points to ({"id":n} or a bare id), else the value itself. */
    private JSONObject related(String field, Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        String table = RELATIONS.get(field);
        Object id = refId(value);
        JSONObject rec = table == null || id == null ? null : byId(table, id);
        if (rec != null) {
            return rec;
        }
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        try {
            return new JSONObject().put("id", value);
        } catch (JSONException e) {
            return null;
        }
    }

    /** A record as the client reads it. */
    private JSONObject out(String table, JSONObject rec, boolean full) throws JSONException {
        JSONObject o = new JSONObject(rec.toString());
        switch (table) {
            case "Group":
                if (!full) {
                    o.remove("apikey");
                }
                break;
            case "User":
                o.remove("password");
                o.remove("uid");
                o.remove("cardNumber");
                JSONObject group = byId("Group", refId(o.opt("group")));
                if (group != null) {
                    o.put("group", out("Group", group, false));
                }
                break;
            case "AdEvent":
                // member, campaign and user travel as bare ids, the item in full
                for (String field : new String[]{"member", "campaign"}) {
                    if (o.opt(field) instanceof JSONObject) {
                        o.put(field, refId(o.opt(field)));
                    }
                }
                if (o.opt("user") instanceof JSONObject) {
                    o.put("user", String.valueOf(refId(o.opt("user"))));
                }
                JSONObject item = byId("Item", refId(o.opt("item")));
                if (item != null) {
                    o.put("item", out("Item", item, false));
                }
                if (o.has("group")) {
                    o.put("idGroup", refId(o.opt("group")));
                }
                o.remove("cause");
                break;
            case "Item":
                o.remove("catalog");
                break;
            case "GiftCard":
                o = new JSONObject();
                for (String field : new String[]{"id", "cardnumber", "uid", "credit", "status", "cvv2"}) {
                    o.put(field, rec.opt(field));
                }
                break;
            default:
                break;
        }
        return o;
    }

    private JSONObject ok(JSONObject rec, JSONObject outor) throws JSONException {
        JSONObject answer = apiReturn("OK", "");
        answer.getJSONObject("ApiReturn").put("id", id(rec)).put("outor", outor);
        return answer;
    }

    private static JSONObject apiReturn(String code, String message) throws JSONException {
        return new JSONObject().put("ApiReturn", new JSONObject().put("code", code).put("message", message));
    }

    private static JSONObject apiError(String errorCode, String message) throws JSONException {
        JSONObject answer = apiReturn("ERROR", message);
        answer.getJSONObject("ApiReturn").put("errorCode", errorCode).put("errorMessage", message);
        return answer;
    }

    private static String now() {
        return new SimpleDateFormat(DATE).format(new Date());
    }
}
