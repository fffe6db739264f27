/*
 * Stand-in for the SMS gateways (Montnets, Feige SMS and voice, QiDianYun) and Doris's stream load, on one
 * HTTP port. Each answers in its own format: it refuses an empty account or password, a mobile that is not
 * 11 digits or empty content, and prints and keeps what it accepts. The gateway named in `down` ("meng",
 * "feige" or "qdy") drops each request unanswered, so that the fallback can be tried; each gateway named in
 * `blank` answers with an empty body.
 */
package standin;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GatewayServer {

    public record Sms(String gateway, String account, String mobile, String content, String id) {
    }

    public final List<Sms> sent = new CopyOnWriteArrayList<>();
    public final Map<String, List<String>> dorisRows = new ConcurrentHashMap<>();
    public volatile String down;
    public volatile String blank;

    public static void main(String[] args) throws IOException {
        start(8090, args.length > 0 ? args[0] : null);
    }

    public static GatewayServer start(int port, String down) throws IOException {
        GatewayServer gateway = new GatewayServer();
        gateway.down = down;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/meng", e -> gateway.sms(e, "meng", "userid", "pwd", "mobile", "content"));
        server.createContext("/feige", e -> gateway.sms(e, e.getRequestURI().getPath().endsWith("/voice") ? "feige-voice" : "feige",
                "Account", "Pwd", "Mobile", "Content"));
        server.createContext("/qdy", e -> gateway.sms(e, "qdy", "account", "password", "mobile", "content"));
        server.createContext("/api", gateway::streamLoad);
        server.start();
        System.out.println("gateway and Doris stand-in on 127.0.0.1:" + server.getAddress().getPort() + (down == null ? "" : ", " + down + " down"));
        return gateway;
    }

    private void sms(HttpExchange exchange, String gateway, String... names) throws IOException {
        if (gateway.startsWith(String.valueOf(down))) {
            System.out.println("gateway stand-in: " + gateway + " is down");
            exchange.close();
            return;
        }
        if (String.valueOf(blank).contains(gateway)) {
            System.out.println("gateway stand-in: " + gateway + " answers with nothing");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        String account = form.get(names[0]);
        String mobile = form.get(names[2]);
        String content = form.get(names[3]);
        // Any non-empty account and password pass here, whereas a real gateway checks them against
        // its registered accounts.
        String refusal = isEmpty(account) || isEmpty(form.get(names[1])) ? "bad account or password"
                : mobile == null || !mobile.matches("\\d{11}") ? "bad mobile"
                : isEmpty(content) ? "empty content" : null;
        String id = UUID.randomUUID().toString();
        JSONObject answer = new JSONObject(true);
        if (gateway.equals("meng")) {
            answer.put("result", refusal == null ? 0 : -1);
            answer.put("msgid", refusal == null ? id : "");
        } else if (gateway.equals("qdy")) {
            answer.put("code", refusal == null ? "0" : "1");
            answer.put("msg", refusal == null ? id : refusal);
        } else {
            answer.put("Code", refusal == null ? 0 : 1);
            answer.put("Message", refusal == null ? "OK" : refusal);
            if (refusal == null) {
                answer.put("SendId", id);
            }
        }
        if (refusal == null) {
            sent.add(new Sms(gateway, account, mobile, content, id));
        }
        System.out.println("gateway stand-in: " + gateway + " " + (refusal == null ? "sent" : "refused, " + refusal)
                + ": " + account + " " + mobile + " " + content);
        answer(exchange, answer);
    }

    /** PUT /api/{db}/{table}/_stream_load */
    private void streamLoad(HttpExchange exchange) throws IOException {
        String table = exchange.getRequestURI().getPath().split("/")[3];
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject answer = new JSONObject(true);
        // Only the header prefix is checked, so any Basic credentials pass, whereas Doris verifies
        // the user and password and refuses the load otherwise.
        if (!String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).startsWith("Basic ") || body.isEmpty()) {
            answer.put("Status", "Fail");
            answer.put("Message", "no auth or no rows");
        } else {
            // Rows are kept whole, split only on newlines. The column_separator and label headers
            // are ignored, so columns go unchecked and a reused label is accepted. Doris splits
            // each row into the table's columns and refuses a label it has already loaded.
            List<String> rows = Arrays.asList(body.split("\n"));
            dorisRows.computeIfAbsent(table, t -> new CopyOnWriteArrayList<>()).addAll(rows);
            answer.put("Status", "Success");
            answer.put("NumberLoadedRows", rows.size());
            System.out.println("Doris stand-in: " + table + " loaded " + rows);
        }
        answer(exchange, answer);
    }

    private static void answer(HttpExchange exchange, JSONObject answer) throws IOException {
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
