/*
 * Stand-in for the courier backend that RequestsService calls, which can't be had here: a small
 * working server on 127.0.0.1 that answers the app's calls from the couriers and points in
 * stubs/backend/couriers.json and keeps what the app sends (statuses, photos, fixes, push ids).
 * Tests and the start read what it kept through its own methods.
 */
package com.brisavan.zigzagapp.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CourierBackend {

    private static final String DATA_FILE = "stubs/backend/couriers.json";
    private static final int OK = 1;
    private static final int ERROR = 0;

    private final JsonArray mCouriers;
    private final Map<String, List<String>> mPhotos = new HashMap<String, List<String>>();
    private final List<String> mFixes = new ArrayList<String>();
    private final Map<String, String> mRegIds = new HashMap<String, String>();
    private final HttpServer mServer;

    private CourierBackend() throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(DATA_FILE), StandardCharsets.UTF_8)) {
            mCouriers = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("couriers");
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/api/", this::handle);
    }

    /** Starts on a free loopback port. */
    public static CourierBackend start() throws IOException {
        CourierBackend backend = new CourierBackend();
        backend.mServer.start();
        return backend;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/api/";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The point as it stands now, or null. */
    public synchronized JsonObject point(String uid, int id) {
        JsonObject courier = courier("uid", uid);
        if (courier == null) {
            return null;
        }
        for (JsonElement point : courier.getAsJsonArray("points")) {
            if (point.getAsJsonObject().get("id").getAsInt() == id) {
                return point.getAsJsonObject();
            }
        }
        return null;
    }

    /** The photos kept for a point, sent one by one or with its status. */
    public synchronized List<String> photos(String uid, int id) {
        List<String> photos = mPhotos.get(uid + "/" + id);
        return photos == null ? new ArrayList<String>() : new ArrayList<String>(photos);
    }

    /** Each fix as "uid lat lon stamp provider speed", in the order they came. */
    public synchronized List<String> fixes() {
        return new ArrayList<String>(mFixes);
    }

    public synchronized String regId(String uid) {
        return mRegIds.get(uid);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/api/".length()).split("/");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String body = read(exchange.getRequestBody());
        JsonObject answer;
        synchronized (this) {
            answer = answer(path, query, body);
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject answer(String[] path, Map<String, String> query, String body) {
        String method = path[0];
        if (method.equals("login")) {
            JsonObject credentials = JsonParser.parseString(body).getAsJsonObject();
            JsonObject courier = courier("login", credentials.get("login").getAsString());
            if (courier == null || !courier.get("password").equals(credentials.get("password"))) {
                return error("Неверный логин или пароль");
            }
            JsonObject data = new JsonObject();
            data.add("uid", courier.get("uid"));
            return ok(data);
        }
        if (path.length < 2 || !Arrays.asList("points", "status", "photo", "cords", "setregid").contains(method)) {
            return null;
        }
        String uid = path[1];
        JsonObject courier = courier("uid", uid);
        if (courier == null) {
            return error("Курьер не найден");
        }
        switch (method) {
            case "points":
                JsonObject data = new JsonObject();
                data.add("points", wirePoints(courier.getAsJsonArray("points")));
                return ok(data);
            case "status":
                return path.length == 5 ? setStatus(uid, Integer.parseInt(path[2]), path[3], body) : null;
            case "photo":
                if (path.length != 3 || point(uid, Integer.parseInt(path[2])) == null) {
                    return error("Точка не найдена");
                }
                keepPhoto(uid, Integer.parseInt(path[2]), JsonParser.parseString(body).getAsJsonObject().get("photo").getAsString());
                return ok(null);
            case "cords":
                if (path.length != 5) {
                    return null;
                }
                mFixes.add(uid + " " + path[2] + " " + path[3] + " " + path[4] + " " + query.get("provider") + " " + query.get("speed"));
                return ok(null);
            default:
                mRegIds.put(uid, JsonParser.parseString(body).getAsJsonObject().get("reg_id").getAsString());
                return ok(null);
        }
    }

    private JsonObject setStatus(String uid, int id, String status, String body) {
        JsonObject point = point(uid, id);
        int statusId = status.equals("work") ? 1 : status.equals("complete") ? 2 : status.equals("skip") ? 4 : -1;
        if (point == null || statusId < 0) {
            return error(point == null ? "Точка не найдена" : "Неизвестный статус");
        }
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        point.addProperty("status", statusId);
        if (request.has("comment") && !request.get("comment").isJsonNull()) {
            point.add("comment", request.get("comment"));
        }
        for (JsonElement photo : request.getAsJsonArray("photo")) {
            keepPhoto(uid, id, photo.getAsString());
        }
        for (JsonElement sent : request.getAsJsonArray("additional")) {
            JsonObject field = sent.getAsJsonObject();
            for (JsonElement kept : point.getAsJsonArray("additional")) {
                if (kept.getAsJsonObject().get("id").getAsInt() == field.get("id").getAsInt()) {
                    kept.getAsJsonObject().addProperty("value", fieldValue(field));
                }
            }
        }
        return ok(null);
    }

    /** Lists keep the chosen texts (number_values), the others the value. */
    private static String fieldValue(JsonObject field) {
        String type = field.get("type").getAsString();
        JsonElement texts = field.get("number_values");
        if ((type.equals("list") || type.equals("multilist")) && texts != null && !texts.isJsonNull()) {
            return texts.getAsString().replaceAll(",$", "");
        }
        JsonElement value = field.get("value");
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private void keepPhoto(String uid, int id, String photo) {
        String key = uid + "/" + id;
        if (!mPhotos.containsKey(key)) {
            mPhotos.put(key, new ArrayList<String>());
        }
        mPhotos.get(key).add(photo);
    }

    /** The app reads value_list as a string holding the JSON array. */
    private static JsonArray wirePoints(JsonArray points) {
        JsonArray wire = points.deepCopy();
        for (JsonElement point : wire) {
            for (JsonElement field : point.getAsJsonObject().getAsJsonArray("additional")) {
                JsonObject it = field.getAsJsonObject();
                if (it.has("value_list")) {
                    it.addProperty("value_list", it.get("value_list").toString());
                }
            }
        }
        return wire;
    }

    private JsonObject courier(String key, String value) {
        for (JsonElement courier : mCouriers) {
            if (courier.getAsJsonObject().get(key).getAsString().equals(value)) {
                return courier.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject ok(JsonObject data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", OK);
        answer.addProperty("message", "");
        answer.add("data", data);
        return answer;
    }

    private static JsonObject error(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", ERROR);
        answer.addProperty("message", message);
        return answer;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] it = pair.split("=", 2);
                query.put(URLDecoder.decode(it[0], "UTF-8"), it.length > 1 ? URLDecoder.decode(it[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
