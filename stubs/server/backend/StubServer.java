// Stands in for the app's PHP backend (test server): HTTP on 127.0.0.1:8080, the DES-wrapped API, the two web pages and the images.
// A plain socket server: the JDK's com.sun.net.httpserver rejects the "//path" requests the app makes (httpHost ends in '/').
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {
    public static final String HOST = "http://127.0.0.1:8080";
    static final String WAP = "/public/index.php/wap/", KEY = "CHANGEME";
    static final Charset UTF8 = Charset.forName("UTF-8");
    static JSONObject db;
    static final Map<String, byte[]> files = new HashMap<>();
    private static ServerSocket server;
    private static byte[] png;

    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    /** Starts the server once per JVM; returns at once if it is already running. */
    public static synchronized void start() {
        if (server != null) return;
        if (db == null) reset();
        try {
            server = new ServerSocket(8080, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket c = server.accept();
                    Thread h = new Thread(() -> serve(c), "StubServer-conn");
                    h.setDaemon(true);
                    h.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "StubServer");
        t.setDaemon(true);
        t.start();
    }

    /** One request per connection (answered with Connection: close). */
    static void serve(Socket c) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(c.getInputStream()));
            String[] line = readLine(in).split(" ");
            int length = 0;
            for (String h; !(h = readLine(in)).isEmpty(); )
                if (h.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
            byte[] body = new byte[length];
            in.readFully(body);
            Object[] r = handle(line[1], body);
            byte[] out = (byte[]) r[2];
            OutputStream os = c.getOutputStream();
            os.write(("HTTP/1.1 " + r[0] + (r[0].equals(200) ? " OK" : " Not Found") + "\r\nContent-Type: " + r[1] + "\r\nContent-Length: "
                    + out.length + "\r\nConnection: close\r\n\r\n").getBytes(UTF8));
            os.write(out);
            os.flush();
        } catch (Exception e) {
            // a broken request: just drop the connection
        } finally {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int ch; (ch = in.read()) != '\n'; ) {
            if (ch < 0) throw new IOException("eof");
            if (ch != '\r') b.write(ch);
        }
        return new String(b.toByteArray(), UTF8);
    }

    /** Reloads seed.json: forgets tokens, SMS codes, uploads and everything the calls changed. */
    public static synchronized void reset() {
        db = JSON.parseObject(new String(read(StubServer.class.getResourceAsStream("seed.json")), UTF8));
        db.put("tokens", new JSONObject());
        db.put("sms", new JSONObject());
        files.clear();
        if (png == null) png = read(StubServer.class.getResourceAsStream("seed.png"));
    }

    /** The whole live state (tables: users, addresses, goods_orders, recycle_orders, ledger, donations, evaluations, articles, chats, items, ...). */
    public static JSONObject db() {
        return db;
    }

    public static JSONArray table(String name) {
        return db.getJSONArray(name);
    }

    public static JSONObject user(String mobile) {
        return Api.find(table("users"), "mobile", mobile);
    }

    /** token -> user_id of every live login. */
    public static JSONObject tokens() {
        return db.getJSONObject("tokens");
    }

    /** The last code apppassport-appsend sent to this mobile, or null. */
    public static String smsCode(String mobile) {
        return db.getJSONObject("sms").getString(mobile);
    }

    /** Uploaded images by path (e.g. /uploads/head/u1.png). */
    public static Map<String, byte[]> files() {
        return files;
    }

    /** Logs the user in as apppassport-login does and returns the plain token. */
    public static synchronized String login(String mobile) {
        String t = UUID.randomUUID().toString().replace("-", "");
        tokens().put(t, user(mobile).getIntValue("user_id"));
        return t;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static String des(String s, boolean encrypt) throws Exception {
        Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
        byte[] k = KEY.getBytes(UTF8);
        c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DES"), new IvParameterSpec(k));
        if (encrypt) return Base64.getEncoder().encodeToString(c.doFinal(s.getBytes(UTF8)));
        return new String(c.doFinal(Base64.getDecoder().decode(s.replaceAll("\\s", ""))), UTF8);
    }

    /** Splits a query at '&' and the first '='; decodes valid %XX only and keeps '+' as it is. */
    static Map<String, String> query(String q) {
        Map<String, String> m = new HashMap<>();
        for (String kv : q.split("&")) {
            int e = kv.indexOf('=');
            if (!kv.isEmpty()) m.put(pct(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : pct(kv.substring(e + 1)));
        }
        return m;
    }

    static String pct(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            int c = s.codePointAt(i);
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] u = new String(Character.toChars(c)).getBytes(UTF8);
                b.write(u, 0, u.length);
                i += Character.charCount(c) - 1;
            }
        }
        return new String(b.toByteArray(), UTF8);
    }

    /** An ordinary form body (the API's `parameter` field, the chat form). */
    static Map<String, String> form(byte[] body) throws IOException {
        Map<String, String> m = new HashMap<>();
        for (String kv : new String(body, UTF8).split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) m.put(URLDecoder.decode(kv.substring(0, e), "UTF-8"), URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
        }
        return m;
    }

    static byte[] read(InputStream in) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
            in.close();
            return b.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** {status, content type, bytes} for a request target and body. */
    static Object[] handle(String raw, byte[] body) throws IOException {
        String type = "text/html;charset=UTF-8", out = null;
        int q = raw.indexOf('?'), code = 200;
        String path = (q < 0 ? raw : raw.substring(0, q)).replaceAll("/+", "/");
        if (path.startsWith("/mnine/")) path = path.substring(6);
        Map<String, String> get = query(q < 0 ? "" : raw.substring(q + 1));
        byte[] bytes = null;
        synchronized (StubServer.class) {
            String name = path.startsWith(WAP) ? path.substring(WAP.length()) : "";
            if (name.equals("content-info.html")) {
                JSONObject a = Api.find(table("articles"), "article_id", get.get("article_id"));
                if (a == null) code = 404;
                out = page(a == null ? "文章不存在" : a.getString("title"), a == null ? "" : a.getString("content"));
            } else if (name.equals("apppchatonline-chatpage")) {
                out = chat(get, form(body));
            } else if (!name.isEmpty()) {
                type = "application/json;charset=UTF-8";
                out = api(name, body);
            } else {
                bytes = files.get(path);
                if (bytes == null && !path.startsWith("/uploads/") && path.matches(".*\\.(png|jpg)")) bytes = png;
                type = "image/png";
                if (bytes == null) {
                    code = 404;
                    bytes = new byte[0];
                }
            }
        }
        return new Object[]{code, type, bytes == null ? out.getBytes(UTF8) : bytes};
    }

    static String api(String name, byte[] body) {
        JSONObject r = new JSONObject();
        try {
            r.put("message", new Api(query(des(form(body).get("parameter"), false))).call(name));
            r.put("state", "success");
        } catch (Api.Fail f) {
            r.put("state", f.state);
            r.put("message", f.getMessage());
        } catch (Exception e) {
            r.put("state", "error");
            r.put("message", "参数错误");
        }
        return r.toJSONString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + esc(title) + "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>";
    }

    /** The customer-service chat between sender and getter; a posted `text` adds a message. */
    static String chat(Map<String, String> get, Map<String, String> post) {
        String s = get.containsKey("sender") ? get.get("sender") : "", g = get.containsKey("getter") ? get.get("getter") : "";
        String text = post.get("text");
        if (text != null && !text.trim().isEmpty()) {
            JSONObject m = new JSONObject();
            m.put("sender", s);
            m.put("getter", g);
            m.put("text", text);
            m.put("time", now());
            table("chats").add(m);
        }
        StringBuilder b = new StringBuilder();
        for (Object o : table("chats")) {
            JSONObject m = (JSONObject) o;
            String ms = m.getString("sender"), mg = m.getString("getter");
            if (ms.equals(s) && mg.equals(g) || ms.equals(g) && mg.equals(s))
                b.append("<p><b>").append(ms.equals(s) ? "我" : "客服").append("</b> ").append(m.getString("time"))
                        .append("<br>").append(esc(m.getString("text"))).append("</p>");
        }
        b.append("<form method=\"post\" action=\"apppchatonline-chatpage?sender=").append(esc(s)).append("&amp;getter=").append(esc(g))
                .append("&amp;usertype=").append(esc(get.containsKey("usertype") ? get.get("usertype") : ""))
                .append("\"><input name=\"text\"><button type=\"submit\">发送</button></form>");
        return page("在线客服", b.toString());
    }
}
