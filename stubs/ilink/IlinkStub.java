/*
 * Stand-in for the iLink bot HTTP API that ilink/IlinkClient calls (no registry serves it), for
 * runs and tests on loopback. Plain JDK HTTP server, one file: `java IlinkStub.java [port]`
 * (port 0 picks a free one; it prints "ilink-stub listening on <port>").
 *   GET  /ilink/bot/get_bot_qrcode?bot_type=3   new login code {qrcode, qrcode_img_content}
 *   GET  /ilink/bot/get_qrcode_status?qrcode=   wait -> scaned -> confirmed (one step per poll,
 *        as if the user scanned and agreed); confirmed issues a bot_token and baseurl; unknown
 *        or used codes are "expired"
 *   POST /ilink/bot/getupdates   long poll (up to 20 s) for the bot's queued user messages after
 *        the cursor get_updates_buf; returns {msgs, get_updates_buf}
 *   POST /ilink/bot/sendmessage  stores the bot's reply;  POST /ilink/bot/getconfig -> typing_ticket;
 *   POST /ilink/bot/sendtyping   checks the ticket and counts the hint
 *   POST /stub/queue {from_user_id, text[, bot_token]}  queues a user message (latest bot if no token)
 *   GET  /stub/sent  replies the bots sent, {items:[{bot_token,to_user_id,context_token,text}], typing}
 * Bot calls need "Authorization: Bearer <issued token>" and "AuthorizationType: ilink_bot_token".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IlinkStub {
    static final Map<String, Integer> qrSteps = new HashMap<>();          // qrcode -> polls so far
    static final Map<String, List<String[]>> inbox = new HashMap<>();     // token -> [from, text, ctx]
    static final List<String> sent = new ArrayList<>();                   // JSON objects
    static final Set<String> tickets = new HashSet<>();
    static String lastToken = null;
    static int typing = 0;
    static String selfBase;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8790;
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.setExecutor(Executors.newCachedThreadPool());
        s.createContext("/", IlinkStub::handle);
        s.start();
        selfBase = "http://127.0.0.1:" + s.getAddress().getPort();
        System.out.println("ilink-stub listening on " + s.getAddress().getPort());
        System.out.flush();
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            switch (path) {
                case "/ilink/bot/get_bot_qrcode": {
                    String code = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                    synchronized (IlinkStub.class) { qrSteps.put(code, 0); }
                    reply(ex, 200, "{\"qrcode\":\"" + code + "\",\"qrcode_img_content\":\"" + selfBase + "/qr/" + code + "\"}");
                    return;
                }
                case "/ilink/bot/get_qrcode_status": {
                    String code = q.getOrDefault("qrcode", "");
                    String out;
                    synchronized (IlinkStub.class) {
                        Integer n = qrSteps.get(code);
                        if (n == null) out = "{\"status\":\"expired\"}";
                        else if (n == 0) { qrSteps.put(code, 1); out = "{\"status\":\"wait\"}"; }
                        else if (n == 1) { qrSteps.put(code, 2); out = "{\"status\":\"scaned\"}"; }
                        else {
                            qrSteps.remove(code);
                            String tok = "bot_" + UUID.randomUUID().toString().replace("-", "");
                            inbox.put(tok, new ArrayList<>());
                            lastToken = tok;
                            out = "{\"status\":\"confirmed\",\"bot_token\":\"" + tok + "\",\"baseurl\":\"" + selfBase + "\"}";
                        }
                    }
                    reply(ex, 200, out);
                    return;
                }
                case "/stub/queue": {
                    String tok = str(body, "bot_token");
                    String[] msg = {str(body, "from_user_id"), str(body, "text"), "ctx_" + UUID.randomUUID().toString().substring(0, 8)};
                    synchronized (IlinkStub.class) {
                        if (tok == null) tok = lastToken;
                        List<String[]> box = tok == null ? null : inbox.get(tok);
                        if (box == null) { reply(ex, 404, "{\"error\":\"no such bot\"}"); return; }
                        box.add(msg);
                        IlinkStub.class.notifyAll();
                    }
                    reply(ex, 200, "{\"ok\":true,\"context_token\":\"" + msg[2] + "\"}");
                    return;
                }
                case "/stub/sent": {
                    synchronized (IlinkStub.class) {
                        reply(ex, 200, "{\"items\":[" + String.join(",", sent) + "],\"typing\":" + typing + "}");
                    }
                    return;
                }
                default:
            }
            if (!path.startsWith("/ilink/bot/")) { reply(ex, 404, "{\"error\":\"not found\"}"); return; }
            String auth = Objects.toString(ex.getRequestHeaders().getFirst("Authorization"), "");
            String tok = auth.startsWith("Bearer ") ? auth.substring(7) : "";
            boolean known;
            synchronized (IlinkStub.class) { known = inbox.containsKey(tok); }
            if (!known || !"ilink_bot_token".equals(ex.getRequestHeaders().getFirst("AuthorizationType"))) {
                reply(ex, 200, "{\"ret\":-14,\"errmsg\":\"session timeout\"}");
                return;
            }
            switch (path) {
                case "/ilink/bot/getupdates": {
                    String buf = str(body, "get_updates_buf");
                    int from = buf == null || buf.isEmpty() ? 0 : Integer.parseInt(buf);
                    StringBuilder msgs = new StringBuilder();
                    int next;
                    synchronized (IlinkStub.class) {
                        List<String[]> box = inbox.get(tok);
                        long end = System.currentTimeMillis() + 20_000;
                        while (box.size() <= from && System.currentTimeMillis() < end) {
                            try { IlinkStub.class.wait(Math.max(1, end - System.currentTimeMillis())); }
                            catch (InterruptedException e) { break; }
                        }
                        for (int i = from; i < box.size(); i++) {
                            String[] m = box.get(i);
                            if (msgs.length() > 0) msgs.append(',');
                            msgs.append("{\"message_type\":1,\"from_user_id\":\"").append(esc(m[0]))
                                .append("\",\"context_token\":\"").append(m[2])
                                .append("\",\"item_list\":[{\"type\":1,\"text_item\":{\"text\":\"").append(esc(m[1])).append("\"}}]}");
                        }
                        next = box.size();
                    }
                    reply(ex, 200, "{\"ret\":0,\"msgs\":[" + msgs + "],\"get_updates_buf\":\"" + next + "\"}");
                    return;
                }
                case "/ilink/bot/sendmessage": {
                    String to = str(body, "to_user_id"), ctx = str(body, "context_token"), text = str(body, "text");
                    synchronized (IlinkStub.class) {
                        sent.add("{\"bot_token\":\"" + tok + "\",\"to_user_id\":\"" + esc(to) + "\",\"context_token\":\""
                            + esc(ctx) + "\",\"text\":\"" + esc(text) + "\"}");
                    }
                    reply(ex, 200, "{\"ret\":0}");
                    return;
                }
                case "/ilink/bot/getconfig": {
                    String t = "tt_" + UUID.randomUUID().toString().substring(0, 8);
                    synchronized (IlinkStub.class) { tickets.add(t); }
                    reply(ex, 200, "{\"ret\":0,\"typing_ticket\":\"" + t + "\"}");
                    return;
                }
                case "/ilink/bot/sendtyping": {
                    String t = str(body, "typing_ticket");
                    synchronized (IlinkStub.class) {
                        if (!tickets.contains(t)) { reply(ex, 200, "{\"ret\":-1,\"errmsg\":\"bad ticket\"}"); return; }
                        typing++;
                    }
                    reply(ex, 200, "{\"ret\":0}");
                    return;
                }
                default: reply(ex, 404, "{\"error\":\"not found\"}");
            }
        } catch (Exception e) {
            reply(ex, 500, "{\"error\":\"" + esc(String.valueOf(e)) + "\"}");
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(java.net.URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                java.net.URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** First string value of "key" anywhere in the JSON text (enough for these flat requests). */
    static String str(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? unesc(m.group(1)) : null;
    }

    static String unesc(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) { b.append(c); continue; }
            char n = s.charAt(++i);
            switch (n) {
                case 'n': b.append('\n'); break;
                case 't': b.append('\t'); break;
                case 'r': b.append('\r'); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'u': b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                default: b.append(n);
            }
        }
        return b.toString();
    }

    static String esc(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.toString();
    }

    static void reply(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }
}
