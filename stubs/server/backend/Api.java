// Stands in for the app's PHP backend: the /public/index.php/wap/<name> calls, worked on StubServer's in-memory data.
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

class Api {
    static class Fail extends RuntimeException {
        final String state;

        Fail(String state, String message) {
            super(message);
            this.state = state;
        }
    }

    static final String[] GOODS_STATUS = {"", "待发货", "待收货", "待评价", "已完成"};
    final Map<String, String> p;

    Api(Map<String, String> p) {
        this.p = p;
    }

    String p(String k) {
        String v = p.get(k);
        return v == null ? "" : v;
    }

    static Fail err(String m) {
        return new Fail("error", m);
    }

    static String s(JSONObject o, String k) {
        Object v = o.get(k);
        return v == null ? "" : v.toString();
    }

    static JSONArray t(String table) {
        return StubServer.db.getJSONArray(table);
    }

    static JSONObject find(List<Object> list, String key, Object val) {
        for (Object o : list) if (s((JSONObject) o, key).equals(String.valueOf(val))) return (JSONObject) o;
        return null;
    }

    /** Rows of a table whose key equals val (all rows when key is null), in insertion order. */
    static List<JSONObject> rows(String table, String key, Object val) {
        List<JSONObject> l = new ArrayList<>();
        for (Object o : t(table)) if (key == null || s((JSONObject) o, key).equals(String.valueOf(val))) l.add((JSONObject) o);
        return l;
    }

    static List<JSONObject> newest(List<JSONObject> l) {
        Collections.reverse(l);
        return l;
    }

    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    static JSONObject pick(JSONObject src, String... keys) {
        JSONObject o = new JSONObject();
        for (String k : keys) if (src.containsKey(k)) o.put(k, src.get(k));
        return o;
    }

    static int nid() {
        StubServer.db.put("seq", StubServer.db.getIntValue("seq") + 1);
        return StubServer.db.getIntValue("seq");
    }

    static String tid() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%03d", nid() % 1000);
    }

    static String img(String path) {
        return path.isEmpty() || path.startsWith("http") ? path : StubServer.HOST + path;
    }

    static String region(String ids) {
        StringBuilder b = new StringBuilder();
        for (String id : ids.split(",")) b.append(StubServer.db.getJSONObject("regions").containsKey(id) ? StubServer.db.getJSONObject("regions").getString(id) : id);
        return b.toString();
    }

    /** {area, addr} of the user's community: region names + community, building + house number. */
    static String[] home(JSONObject u) {
        JSONObject v = find(t("villages"), "ser_id", s(u, "ser_id"));
        JSONObject seat = v == null ? null : find(v.getJSONArray("seat"), "sid", s(u, "sid"));
        return new String[]{region(s(u, "region_id")) + (v == null ? "" : s(v, "village")), (seat == null ? "" : s(seat, "seat_num")) + s(u, "address")};
    }

    /** Bytes of a data URI (whitespace stripped), or null when it carries none. */
    static byte[] dataUri(String v) {
        String b = v.substring(v.indexOf(',') + 1).replaceAll("\\s", "");
        try {
            return v.indexOf(',') < 0 || b.isEmpty() ? null : Base64.getDecoder().decode(b);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    JSONObject me() {
        Integer id = StubServer.tokens().getInteger(p("token"));
        JSONObject u = id == null ? null : find(t("users"), "user_id", id);
        if (u == null) throw new Fail("nologin", "请先登录");
        return u;
    }

    /** The row of table whose key equals the value of parameter param, if it belongs to u. */
    JSONObject own(String table, String key, String param, JSONObject u) {
        JSONObject r = find(t(table), key, p(param));
        return r != null && s(r, "user_id").equals(s(u, "user_id")) ? r : null;
    }

    JSONObject item() {
        JSONObject i = find(t("items"), "item_id", p("item_id"));
        if (i == null) throw err("商品不存在");
        return i;
    }

    JSONObject sku(JSONObject item) {
        JSONObject k = find(item.getJSONArray("spec"), "sku_id", p("sku_id"));
        if (k == null) throw err("请选择商品规格");
        return k;
    }

    int num(String k) {
        try {
            int n = Integer.parseInt(p(k).trim());
            if (n > 0) return n;
        } catch (NumberFormatException e) {
        }
        throw err("数量错误");
    }

    static void ledger(JSONObject u, String tid, int type, int n) {
        t("ledger").add(obj("user_id", u.get("user_id"), "tid", tid, "type", type, "integral", n, "settlement_time", StubServer.now()));
    }

    static JSONArray picks(List<JSONObject> l, String... keys) {
        JSONArray a = new JSONArray();
        for (JSONObject o : l) a.add(pick(o, keys));
        return a;
    }

    Object call(String name) throws Exception {
        JSONObject u, i, k, a, o;
        switch (name) {
            case "apppassport-login":
                u = find(t("users"), "mobile", p("account"));
                if (u == null || !"1".equals(p("type")) || !s(u, "password").equals(p("password"))) throw err("账号或密码错误");
                return StubServer.des(StubServer.login(p("account")), true);
            case "apppassport-register": {
                String m = p("mobile");
                if (!m.matches("1\\d{10}")) throw err("手机号格式不正确");
                if (find(t("users"), "mobile", m) != null) throw err("该手机号已注册");
                JSONObject v = find(t("villages"), "ser_id", p("ser_id"));
                JSONObject seat = v == null ? null : find(v.getJSONArray("seat"), "sid", p("sid"));
                if (seat == null) throw err("请选择小区和楼栋");
                if (p("name").isEmpty() || p("password").isEmpty()) throw err("请填写姓名和密码");
                t("users").add(obj("user_id", nid(), "mobile", m, "password", p("password"), "pay_password", "", "name", p("name"),
                        "headimg", "", "point", 0, "region_id", p("region_id").isEmpty() ? v.get("region_id") : p("region_id"), "ser_id", v.get("ser_id"), "sid", seat.get("sid"),
                        "address", p("address"), "bind_code", ""));
                return "注册成功";
            }
            case "apppassport-userexit":
                me();
                StubServer.tokens().remove(p("token"));
                return "退出成功";
            case "apppassport-userCenterMes":
                u = me();
                return obj("userInfo", obj("name", u.get("name"), "headimg", img(s(u, "headimg")), "mobile", u.get("mobile"), "point", u.get("point")),
                        "armodel", picks(newest(rows("articles", "type", 3)), "article_id", "title", "modified"));
            case "apppassport-getuserPersonal": {
                u = me();
                String[] h = home(u);
                return obj("address", h[0] + h[1], "name", u.get("name"), "mobile", u.get("mobile"), "headimg", img(s(u, "headimg")));
            }
            case "apppassport-setUserMsg": {
                u = me();
                byte[] b = dataUri(p("headimg"));
                if (b == null) throw err("图片上传失败");
                String path = "/uploads/head/u" + u.get("user_id") + ".png";
                StubServer.files.put(path, b);
                u.put("headimg", path);
                return path;
            }
            case "apppassport-scancode":
                u = me();
                if (p("nvitation").trim().isEmpty()) throw err("二维码无效");
                if (!s(u, "bind_code").isEmpty()) throw err("已绑定");
                u.put("bind_code", p("nvitation"));
                return "绑定成功";
            case "apppassport-appsend": {
                if (find(t("users"), "mobile", p("mobile")) == null) throw err("该手机号未注册");
                String code = String.format("%06d", new Random().nextInt(1000000));
                StubServer.db.getJSONObject("sms").put(p("mobile"), code);
                System.out.println("[StubServer SMS] " + p("mobile") + " 验证码 " + code);
                return "发送成功";
            }
            case "apppassport-userforgotpsd": {
                String code = StubServer.smsCode(p("mobile"));
                if (code == null || !code.equals(p("smscode"))) throw err("验证码错误");
                if (p("new_pwd").isEmpty()) throw err("请输入新密码");
                find(t("users"), "mobile", p("mobile")).put("user_forget_imprestpsd".equals(p("type")) ? "pay_password" : "password", p("new_pwd"));
                StubServer.db.getJSONObject("sms").remove(p("mobile"));
                return "修改成功";
            }
            case "apppassport-loadingpsd": {
                u = me();
                String f = "2".equals(p("type")) ? "pay_password" : "password";
                if (s(u, f).isEmpty()) throw err("请先设置支付密码");
                if (!s(u, f).equals(p("old_pwd"))) throw err("原密码错误");
                if (p("new_pwd").isEmpty() || !p("new_pwd").equals(p("confirm_pwd"))) throw err("两次密码不一致");
                u.put(f, p("new_pwd"));
                return "修改成功";
            }
            case "address": {
                String[] r = p("region_id").split(",");
                JSONArray l = new JSONArray();
                for (JSONObject v : rows("villages", null, null)) {
                    String[] vr = s(v, "region_id").split(",");
                    if (!r[r.length - 1].isEmpty() && vr[vr.length - 1].equals(r[r.length - 1])) l.add(pick(v, "village", "ser_id", "seat"));
                }
                return obj("service", l);
            }
            case "com-service":
                return obj("list", t("services"));
            case "apppassport-addr":
                u = me();
                if (p("name").isEmpty() || p("mobile").isEmpty() || p("area").isEmpty() || p("addr").isEmpty()) throw err("请填写完整的收货地址");
                if (p("addr_id").isEmpty()) t("addresses").add(a = obj("addr_id", nid(), "user_id", u.get("user_id")));
                else if ((a = own("addresses", "addr_id", "addr_id", u)) == null) throw err("地址不存在");
                a.put("name", p("name"));
                a.put("mobile", p("mobile"));
                a.put("region_id", p("area"));
                a.put("area", region(p("area")));
                a.put("addr", p("addr"));
                return "保存成功";
            case "apppassport-addrlists":
                u = me();
                return obj("addrlist", rows("addresses", "user_id", s(u, "user_id")));
            case "delete-addrlist":
                u = me();
                if ((a = own("addresses", "addr_id", "addr_id", u)) == null) throw err("地址不存在");
                t("addresses").remove(a);
                return "删除成功";
            case "integral-mall":
                return obj("data", t("banners"), "cat", t("cats"),
                        "goods", picks(rows("items", null, null), "item_id", "title", "mkt_price", "integral", "image_default_id"));
            case "appcatid": {
                JSONArray l = new JSONArray();
                for (JSONObject it : rows("items", "cat_id", p("cat_id"))) {
                    int store = 0;
                    for (Object sk : it.getJSONArray("spec")) store += ((JSONObject) sk).getIntValue("store");
                    JSONObject row = pick(it, "item_id", "title", "mkt_price", "integral", "image_default_id");
                    row.put("store", store);
                    l.add(row);
                }
                return obj("list", l);
            }
            case "apppassport-goods":
                i = item();
                return obj("item", pick(i, "price", "integral", "title", "list_image", "image_default_id", "desc"),
                        "props", i.get("props"), "spec", i.get("spec"), "default_sku_id", i.get("default_sku_id"));
            case "apppassport-cart": {
                u = me();
                i = item();
                k = sku(i);
                int n = num("number");
                if (k.getIntValue("store") < n) throw err("库存不足");
                List<JSONObject> as = rows("addresses", "user_id", s(u, "user_id"));
                if (as.isEmpty()) throw err("noaddress");
                a = as.get(0);
                return obj("showpassword", s(u, "pay_password").isEmpty() ? "0" : "1",
                        "user", obj("addr_id", a.get("addr_id"), "name", a.get("name"), "mobile", a.get("mobile"), "area", a.get("area"),
                                "addr", a.get("addr"), "point", u.get("point")),
                        "goods", obj("item_id", i.get("item_id"), "title", i.get("title"), "spec_info", s(k, "spec_info"),
                                "image_default_id", i.get("image_default_id"), "integral", k.get("integral")),
                        "number", n);
            }
            case "apppassport-trade": {
                u = me();
                if (s(u, "pay_password").isEmpty()) throw err("请先设置支付密码");
                if (!s(u, "pay_password").equals(p("show_password"))) throw err("支付密码错误");
                if ((a = own("addresses", "addr_id", "addr_id", u)) == null) throw err("收货地址不存在");
                i = item();
                k = sku(i);
                int n = num("number"), cost = k.getIntValue("integral") * n;
                if (k.getIntValue("store") < n) throw err("库存不足");
                if (u.getIntValue("point") < cost) throw err("积分不足");
                String tid = tid();
                t("goods_orders").add(obj("tid", tid, "user_id", u.get("user_id"), "item_id", i.get("item_id"), "sku_id", k.get("sku_id"),
                        "trade_title", i.get("title"), "spec_nature_info", s(k, "spec_info"), "image_default_id", i.get("image_default_id"),
                        "itemnum", n, "consume_point_fee", cost, "status", 1, "created_time", StubServer.now(), "consign_time", "",
                        "receiver_name", a.get("name"), "receiver_mobile", a.get("mobile"), "receiver_state", a.get("area"),
                        "receiver_address", a.get("addr"), "buyer_message", p("buyer_message")));
                u.put("point", u.getIntValue("point") - cost);
                k.put("store", k.getIntValue("store") - n);
                ledger(u, tid, 4, cost);
                return "兑换成功";
            }
            case "goods-orderlist": {
                u = me();
                JSONArray l = new JSONArray();
                for (JSONObject g : newest(rows("goods_orders", "user_id", s(u, "user_id")))) {
                    if (!p("status").isEmpty() && !p("status").equals("0") && !p("status").equals(s(g, "status"))) continue;
                    JSONObject c = new JSONObject();
                    c.putAll(g);
                    c.put("status_name", GOODS_STATUS[g.getIntValue("status")]);
                    l.add(c);
                }
                return obj("order", l);
            }
            case "goods-order":
                if ((o = own("goods_orders", "tid", "tid", me())) == null) throw err("订单不存在");
                return o;
            case "goods-confirm":
                if ((o = own("goods_orders", "tid", "tid", me())) == null) throw err("订单不存在");
                if (o.getIntValue("status") != 2) throw err("订单状态错误");
                o.put("status", 3);
                o.put("confirm_time", StubServer.now());
                return "确认收货成功";
            case "apppassport-garbageorder":
                me();
                return picks(rows("recycle", null, null), "integral", "cat");
            case "apppassport-order": {
                u = me();
                String[] q = p("para").split(";", -1);
                if (q.length != 3) throw err("参数错误");
                String[] nums = q[0].split(",", -1), cats = q[1].split(",", -1), ws = q[2].split(",", -1);
                if (nums.length != cats.length || cats.length != ws.length) throw err("参数错误");
                JSONObject[] type = new JSONObject[cats.length], cat = new JSONObject[cats.length];
                int[] w = new int[cats.length];
                for (int r = 0; r < cats.length; r++) {
                    for (JSONObject rt : rows("recycle", null, null)) {
                        JSONObject c = find(rt.getJSONArray("cat"), "cat_id", cats[r]);
                        if (c != null) {
                            cat[r] = c;
                            type[r] = rt;
                        }
                    }
                    if (cat[r] == null) throw err("请选择垃圾分类");
                    if (nums[r].trim().isEmpty()) throw err("请填写编号");
                    try {
                        w[r] = Integer.parseInt(ws[r].trim());
                    } catch (NumberFormatException e) {
                    }
                    if (w[r] <= 0) throw err("请填写正确的重量");
                }
                String[] h = home(u);
                for (int r = 0; r < cats.length; r++)
                    t("recycle_orders").add(obj("tid", tid(), "user_id", u.get("user_id"), "garbage", nums[r], "cat_id", cat[r].get("cat_id"),
                            "cat", type[r].get("name"), "cat_name", cat[r].get("cat_name"), "type", type[r].get("type"), "weight", w[r],
                            "point", type[r].getIntValue("integral") * w[r], "actual_point", 0, "status", 1, "num", 0,
                            "created_time", StubServer.now(), "img", StubServer.HOST + "/images/code.png", "name", u.get("name"), "area", h[0], "addr", h[1]));
                return "下单成功";
            }
            case "apppassport-orderlist": {
                u = me();
                JSONArray l = new JSONArray();
                for (JSONObject r : newest(rows("recycle_orders", "user_id", s(u, "user_id")))) {
                    int st = r.getIntValue("status");
                    if (!("1".equals(p("status")) && st > 2 || "2".equals(p("status")) && st < 3)) l.add(r);
                }
                return obj("list", l);
            }
            case "apppassport-orderdetails":
                if ((o = own("recycle_orders", "tid", "t_id", me())) == null) throw err("订单不存在");
                return o;
            case "apppassport-integral":
                u = me();
                return obj("all_integral", u.get("point"), "list", newest(rows("ledger", "user_id", s(u, "user_id"))));
            case "lovedonation":
                return obj("point", me().get("point"));
            case "donationlist":
                me();
                return obj("point", picks(newest(rows("donations", null, null)), "donation"));
            case "mydonation":
                return obj("point", picks(newest(rows("donations", "user_id", s(me(), "user_id"))), "donation"));
            case "donation": {
                u = me();
                int n;
                try {
                    n = Integer.parseInt(p("point").trim());
                } catch (NumberFormatException e) {
                    n = 0;
                }
                if (n <= 0) throw err("请输入正确的积分");
                if (u.getIntValue("point") < n) throw err("积分不足");
                u.put("point", u.getIntValue("point") - n);
                ledger(u, tid(), 4, n);
                String m = s(u, "mobile");
                t("donations").add(obj("user_id", u.get("user_id"), "point", n, "created_time", StubServer.now(),
                        "donation", (m.length() == 11 ? m.substring(0, 3) + "****" + m.substring(7) : m) + " 捐赠了 " + n + " 积分"));
                return "捐赠成功";
            }
            case "evaluate": {
                u = me();
                boolean goods = "2".equals(p("type"));
                if ((o = own(goods ? "goods_orders" : "recycle_orders", "tid", "tid", u)) == null) throw err("订单不存在");
                if (o.getIntValue("status") != 3 || !goods && o.getIntValue("num") != 0) throw err("订单状态错误");
                if (p("content").trim().isEmpty()) throw err("请填写评价内容");
                String score = p("attitude_score"), pic = "";
                try {
                    Float.parseFloat(score);
                } catch (NumberFormatException e) {
                    score = "5";
                }
                int id = nid();
                byte[] b = dataUri(p("rate_pic"));
                if (b != null) StubServer.files.put(pic = "/uploads/rate/e" + id + ".png", b);
                if (goods) o.put("status", 4);
                else o.put("num", 1);
                t("evaluations").add(obj("eval_id", id, "user_id", u.get("user_id"), "tid", o.get("tid"), "type", goods ? 2 : 1,
                        "content", p("content"), "attitude_score", score, "rate_pic", pic, "created_time", StubServer.now()));
                return "评价成功";
            }
            case "evaluatelist": {
                u = me();
                JSONArray l = new JSONArray();
                for (JSONObject e : newest(rows("evaluations", "user_id", s(u, "user_id")))) {
                    JSONObject c = pick(e, "tid", "type", "content", "attitude_score", "created_time");
                    c.put("rate_pic", img(s(e, "rate_pic")));
                    c.put("name", u.get("name"));
                    c.put("headimg", img(s(u, "headimg")));
                    l.add(c);
                }
                return obj("list", l);
            }
            case "information":
                return obj("list", picks(newest(rows("articles", "type", p("type"))), "article_id", "title", "modified"));
            case "userarticle":
                me();
                return obj("armodel", picks(newest(rows("articles", "type", 3)), "article_id", "title", "modified"));
            default:
                throw err("接口不存在");
        }
    }
}
