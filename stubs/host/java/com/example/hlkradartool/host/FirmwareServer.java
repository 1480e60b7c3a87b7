/*
 * Stands in for the firmware server the app fetches from (http/HttpVolume: getFirmware,
 * queryFirmwareByType, downloadFirmware, downloadFirmwareById): HTTP on 127.0.0.1, ports 9191 and 80,
 * answering from stubs/host/firmware/catalogue.json and the firmware files beside it. An unknown
 * firmware downloads as the 19-byte failure answer the app checks for.
 */
package com.example.hlkradartool.host;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class FirmwareServer {
    public static final File DIR = new File("stubs/host/firmware");
    private static final List<HttpServer> servers = new ArrayList<>();

    public static synchronized void start() throws IOException {
        if (!servers.isEmpty()) return;
        for (int port : new int[]{9191, 80}) {
            HttpServer server;
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (BindException e) {
                continue; // another test run on this machine serves the same catalogue
            }
            server.createContext("/photoServer/apiv2/", FirmwareServer::handle);
            server.start();
            servers.add(server);
        }
    }

    public static synchronized void stop() {
        for (HttpServer server : servers) server.stop(0);
        servers.clear();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String id = query == null ? "" : query.substring(query.indexOf('=') + 1);
        List<JsonObject> entries = new ArrayList<>();
        for (JsonElement e : new Gson().fromJson(new String(Files.readAllBytes(new File(DIR, "catalogue.json").toPath()),
                StandardCharsets.UTF_8), JsonArray.class)) {
            JsonObject entry = e.getAsJsonObject();
            if (entry.get(path.endsWith("ById") ? "firmware_id" : "type_id").getAsString().equals(id)) entries.add(entry);
        }
        JsonObject newest = entries.isEmpty() ? null : entries.get(entries.size() - 1);
        byte[] body;
        String type = "application/json;charset=utf-8";
        if (path.endsWith("/getFirmware") || path.endsWith("/queryFirmwareByType")) {
            JsonArray list = new JsonArray();
            for (JsonObject entry : entries) list.add(describe(entry, entry == newest));
            JsonObject answer = new JsonObject();
            answer.add("result", path.endsWith("/getFirmware") ? newest == null ? JsonNull.INSTANCE : describe(newest, true) : list);
            body = answer.toString().getBytes(StandardCharsets.UTF_8);
        } else if ((path.endsWith("/downloadFirmware") || path.endsWith("/downloadFirmwareById")) && newest != null
                && file(newest).isFile()) {
            body = Files.readAllBytes(file(newest).toPath());
            type = "application/octet-stream";
        } else {
            body = "{\"result\":\"failed\"}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static File file(JsonObject entry) {
        return new File(DIR, entry.get("file_name").getAsString());
    }

    private static JsonObject describe(JsonObject entry, boolean isNew) {
        JsonObject d = entry.deepCopy();
        String name = entry.get("file_name").getAsString();
        d.addProperty("file_size", file(entry).length());
        d.addProperty("file_path", "/photoServer/firmware/" + name);
        d.addProperty("file_suffix", name.substring(name.lastIndexOf('.') + 1));
        d.addProperty("is_new", isNew ? "1" : "0");
        return d;
    }
}
