/*
 * Runs a loopback HttpServer for the API, push and thumbnail paths next to a WebSocketServer for
 * push frames, and passes both kinds of traffic through synchronized methods of the outer object,
 * so the in-memory data, issued tokens, queues, socket maps and recording lists change under one
 * lock. Any exception raised while parsing an API body or inside handleApi is answered with
 * result_code 9. An RR frame records the socket's user even when the token check fails, so
 * openSockets also counts refused sockets, while SM pushes go only to the last socket that passed
 * the check. A GM frame empties the user's queue and returns all of it in one array reply.
 */
package kr.ne.pridania.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app's servers, which can't be had here: the HTTP API (POST /api/{request
 * code}), the avatar thumbnails (GET /thumb/{path}, files of stubs/thumb) and the push WebSocket
 * (/ws). It works from stubs/data.json, loaded at start and changed in memory by the requests.
 * Sign-in is not rebuilt: request 1294 issues a token to any known
 * user, and push registration accepts only tokens issued so.
 *
 * Pushes: POST /push/{user_id} with a JSON message body goes out at once as an SM frame to that
 * user's registered socket, or waits in the user's queue until the app asks with GM.
 */
public class StubServer {
    private final JSONObject data;
    private final HttpServer httpServer;
    private final PushServer pushServer;
    private final Map<String, String> issuedTokens = new HashMap<>();
    private final Map<String, List<JSONObject>> pushQueues = new HashMap<>();
    private final Map<String, WebSocket> registeredSockets = new HashMap<>();
    private final Map<WebSocket, String> socketUsers = new HashMap<>();
    /** The SM acknowledgements received, and the log answers, in arrival order. */
    public final List<JSONObject> acks = new ArrayList<>();
    public final List<JSONObject> logs = new ArrayList<>();
    /** Every API request received, as {"code", "params"}, and every push frame, as {"type", "body"}. */
    public final List<JSONObject> requests = new ArrayList<>();
    public final List<JSONObject> frames = new ArrayList<>();

    public StubServer(String dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        httpServer.createContext("/api/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                int code = Integer.parseInt(exchange.getRequestURI().getPath().substring("/api/".length()));
                String reply;
                try {
                    reply = handleApi(code, parseParams(exchange, body));
                } catch (Exception e) {
                    reply = "{\"result_code\":\"9\"}";
                }
                send(exchange, reply);
            }
        });
        httpServer.createContext("/push/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String userId = exchange.getRequestURI().getPath().substring("/push/".length());
                String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                try {
                    send(exchange, "{\"result\":\"" + push(userId, new JSONObject(body)) + "\"}");
                } catch (Exception e) {
                    send(exchange, "{\"result\":\"bad message\"}");
                }
            }
        });
        httpServer.createContext("/thumb/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File("stubs/thumb", exchange.getRequestURI().getPath().substring("/thumb/".length()));
                if (!file.getCanonicalPath().startsWith(new File("stubs/thumb").getCanonicalPath()) || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                byte[] bytes = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        pushServer = new PushServer();
    }

    /** Starts both servers on free loopback ports and waits until the socket server listens. */
    public StubServer start() throws InterruptedException {
        httpServer.start();
        pushServer.start();
        synchronized (pushServer) {
            while (pushServer.getPort() == 0 || !pushServer.started) {
                pushServer.wait(100);
            }
        }
        return this;
    }

    public String apiAddress() {
        return "http://127.0.0.1:" + httpServer.getAddress().getPort();
    }

    public String pushAddress() {
        return "ws://127.0.0.1:" + pushServer.getPort() + "/ws";
    }

    /** How many open push sockets asked to register this user. */
    public synchronized int openSockets(String userId) {
        int count = 0;
        for (WebSocket socket : pushServer.getConnections()) {
            if (userId.equals(socketUsers.get(socket))) {
                count++;
            }
        }
        return count;
    }

    public synchronized JSONObject data() {
        return data;
    }

    public void stop() throws InterruptedException {
        httpServer.stop(0);
        pushServer.stop();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, String reply) throws IOException {
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The body is JSON, or a url-encoded form (the settings requests). */
    private static JSONObject parseParams(HttpExchange exchange, String body) throws Exception {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            JSONObject params = new JSONObject();
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            return params;
        }
        return body.isEmpty() ? new JSONObject() : new JSONObject(body);
    }

    private JSONObject findById(String arrayName, String idKey, String id) throws Exception {
        JSONArray array = data.getJSONArray(arrayName);
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).optString(idKey).equals(id)) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    private List<JSONObject> matchingCallbacks(JSONObject params) throws Exception {
        String filter = params.optString("filter");
        String filterVal = params.optString("filter_val");
        List<JSONObject> rows = new ArrayList<>();
        JSONArray callbacks = data.getJSONArray("callbacks");
        for (int i = 0; i < callbacks.length(); i++) {
            JSONObject row = callbacks.getJSONObject(i);
            if (!row.optString("company").equals(params.optString("company"))) {
                continue;
            }
            if (filter.equals("status") && row.optInt("status", -1) != Integer.parseInt(filterVal)) {
                continue;
            }
            if (!filter.isEmpty() && !filter.equals("status") && !row.optString(filter).contains(filterVal)) {
                continue;
            }
            rows.add(row);
        }
        return rows;
    }

    synchronized String handleApi(int code, JSONObject params) throws Exception {
        requests.add(new JSONObject().put("code", code).put("params", params));
        JSONObject reply = new JSONObject();
        JSONObject user = findById("users", "user_id", params.optString("user_id"));
        JSONObject callback = findById("callbacks", "index_id", params.optString("index_id"));
        String agentId = params.optString("agentID");
        switch (code) {
            case 1284: // callback count
                return reply.put("cnt", matchingCallbacks(params).size()).toString();
            case 1285: { // callback page: eLimit rows from sLimit
                List<JSONObject> rows = matchingCallbacks(params);
                int start = Math.min(Integer.parseInt(params.getString("sLimit")), rows.size());
                int end = Math.min(start + Integer.parseInt(params.getString("eLimit")), rows.size());
                return new JSONArray(rows.subList(start, end)).toString();
            }
            case 1286: // status change
                if (callback == null) {
                    return reply.put("code", 404).toString();
                }
                callback.put("status", params.getInt("status")).put("status_reason", params.optString("status_reason"))
                        .put("agent_id", agentId);
                return reply.put("code", 200).toString();
            case 1287: // done
                if (callback == null) {
                    return reply.put("code", 404).toString();
                }
                callback.put("callback_end_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                return reply.put("code", 200).toString();
            case 1288: { // reserve for the agent, unless another agent holds it
                String holder = callback == null ? "" : callback.optString("agent_id", "");
                if (callback == null || !(holder.isEmpty() || holder.equals("null") || holder.equals(agentId))) {
                    return reply.put("code", 409).put("callbacknum", "").toString();
                }
                callback.put("agent_id", agentId).put("agent_name", params.optString("agentName"));
                return reply.put("code", 200).put("callbacknum", callback.getString("callback_number")).toString();
            }
            case 1289: // processing
                if (callback == null) {
                    return reply.put("code", 404).toString();
                }
                callback.put("status", 1).put("agent_id", agentId);
                return reply.put("code", 200).toString();
            case 125: { // CRM customer insert
                if (params.optString("addr_member_name").isEmpty()) {
                    return reply.put("result_code", "1").put("result_message", "no name").toString();
                }
                data.getJSONArray("crm_customers").put(params);
                return reply.put("result_code", "0").toString();
            }
            case 1290: // service info
                if (user == null) {
                    return reply.put("result_code", 1).toString();
                }
                return reply.put("result_code", 0).put("Product_name", user.getString("Product_name"))
                        .put("Product_cod", user.getString("Product_cod")).toString();
            case 1291: // call forward state and caller-ID
                if (user == null) {
                    return reply.put("result_code", "1").toString();
                }
                reply.put("result_code", "0");
                for (String key : new String[]{"current_cfw_type", "current_cfw_no", "force_vms_forward", "cid_number"}) {
                    reply.put(key, user.getString(key));
                }
                return reply.toString();
            case 1292: { // the organisation's users
                JSONArray result = new JSONArray();
                JSONArray orgUsers = data.getJSONArray("org_users");
                for (int i = 0; i < orgUsers.length(); i++) {
                    if (user != null && orgUsers.getJSONObject(i).getString("company").equals(user.getString("company"))) {
                        result.put(orgUsers.getJSONObject(i));
                    }
                }
                return result.toString();
            }
            case 1293: // answer to a log request
                logs.add(params);
                return reply.put("result_code", "0").toString();
            case 1294: { // new access token
                if (user == null) {
                    return reply.put("result_code", "1").toString();
                }
                String token = UUID.randomUUID().toString();
                issuedTokens.put(token, user.getString("user_id"));
                return reply.put("result_code", "0").put("access_token", token).toString();
            }
            default:
                return reply.put("result_code", "9").put("result_message", "unknown request " + code).toString();
        }
    }

    /** Sends the message as SM to the user's registered socket, or queues it for GM. */
    public synchronized String push(String userId, JSONObject message) {
        WebSocket socket = registeredSockets.get(userId);
        if (socket != null && socket.isOpen()) {
            socket.send(frame("SM", message.toString()));
            return "sent";
        }
        if (!pushQueues.containsKey(userId)) {
            pushQueues.put(userId, new ArrayList<JSONObject>());
        }
        pushQueues.get(userId).add(message);
        return "queued";
    }

    /** A push frame: 2-byte type, 2-byte big-endian body size, UTF-8 body. */
    static byte[] frame(String type, String body) {
        byte[] bodyBytes = body.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocate(4 + bodyBytes.length);
        buffer.put(type.getBytes(StandardCharsets.UTF_8)).putShort((short) bodyBytes.length).put(bodyBytes);
        return buffer.array();
    }

    synchronized void onFrame(WebSocket socket, String type, JSONObject body) throws Exception {
        frames.add(new JSONObject().put("type", type).put("body", body));
        String userId = body.optString("userID");
        if (type.equals("RR")) {
            socketUsers.put(socket, userId);
            boolean ok = findById("users", "user_id", userId) != null && userId.equals(issuedTokens.get(body.optString("oauthToken")));
            if (ok) {
                registeredSockets.put(userId, socket);
            }
            socket.send(frame("RR", new JSONObject().put("result_code", ok ? 200 : 401).toString()));
        } else if (type.equals("GM")) {
            List<JSONObject> queue = pushQueues.remove(userId);
            socket.send(frame("GM", new JSONArray(queue == null ? new ArrayList<JSONObject>() : queue).toString()));
        } else if (type.equals("SM")) {
            acks.add(body);
        }
    }

    private class PushServer extends WebSocketServer {
        boolean started;

        PushServer() {
            super(new InetSocketAddress("127.0.0.1", 0));
            setReuseAddr(true);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
        }

        @Override
        public void onMessage(WebSocket conn, ByteBuffer message) {
            try {
                byte[] type = new byte[2];
                message.get(type);
                int size = message.getShort() & 0xFFFF;
                byte[] body = new byte[size];
                message.get(body);
                onFrame(conn, new String(type, StandardCharsets.UTF_8), new JSONObject(new String(body, StandardCharsets.UTF_8)));
            } catch (Exception e) {
                System.err.println("StubServer: bad push frame " + e);
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            System.err.println("StubServer: push socket error " + ex);
        }

        @Override
        public void onStart() {
            synchronized (this) {
                started = true;
                notifyAll();
            }
        }
    }
}
