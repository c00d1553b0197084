// Stand-in, not part of the app: replacement of the panel's web API (see README.md).
package peanutstub.panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the survey panel's web API (https://www.panel-site.example/api/index.php), which
 * can't be had here: a small server on the JDK's HttpServer, on this machine's loopback address,
 * with a seed of three panelists kept in memory and changed by the calls.
 *
 * Every call is a POST with a JSON body and answers {"status":{"code":200},"result":...} in UTF-8,
 * dates as yyyy-MM-dd HH:mm:ss; a refused call answers HTTP 400 with
 * {"status":{"code":400,"error_id":N}}: 100 unknown e-mail, 101 wrong password, 105 no such
 * notice, 107 unknown mobile_token. Avatars are served as PNG files under /images/.
 *
 * Panelists: 1001 xiaoming@example.com / peanut123, 1002 xiaohong@example.com / 花生456, and
 * 1003, a Sina user without a password, whose token comes from issueToken (the Sina sign-in).
 */
public class PanelServer {

    private static final String API = "/api/index.php/";

    private static HttpServer server;
    private static String baseUrl;

    private static Map<String, Panelist> panelists;
    private static Map<String, String> tokens;

    /** A refused call and its error id. */
    private static class Refused extends Exception {
        final int errorId;

        Refused(int errorId) {
            this.errorId = errorId;
        }
    }

    private static class Panelist {
        String id, email, password, nickName, sex, region;
        int point;
        Color avatar;
        List<JSONObject> surveys = new ArrayList<>();
        List<JSONObject> activeVotes = new ArrayList<>();
        List<JSONObject> inactiveVotes = new ArrayList<>();
        List<JSONObject> notices = new ArrayList<>();
        List<JSONObject> points = new ArrayList<>();
        List<String> deviceTokens = new ArrayList<>();
    }

    /** Starts the server once per JVM and returns its address, such as http://127.0.0.1:40123. */
    public static synchronized String start() {
        if (server == null) {
            try {
                reset();
                InetAddress loopback = InetAddress.getLoopbackAddress();
                server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
                server.createContext(API, PanelServer::handleApi);
                server.createContext("/images/", PanelServer::handleImage);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "panel-stub");
                    t.setDaemon(true);
                    return t;
                }));
                server.start();
                baseUrl = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return baseUrl;
    }

    /** Puts the seed back: the panelists' data as at the start, and no token issued. */
    public static synchronized void reset() {
        panelists = new HashMap<>();
        tokens = new HashMap<>();
        try {
            seed("1001", "xiaoming@example.com", "peanut123", "小明", "男", "上海", 1280, new Color(21, 101, 192), 0);
            seed("1002", "xiaohong@example.com", "花生456", "小红", "女", "北京", 560, new Color(194, 24, 91), 1);
            seed("1003", null, null, "微博用户", "男", "广州", 90, new Color(230, 81, 0), 2);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The Sina sign-in's part: a new mobile token for the panelist. */
    public static synchronized String issueToken(String panelistId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, panelistId);
        return token;
    }

    /** The device tokens sent for the panelist through user/sendIphoneDeviceToken. */
    public static synchronized List<String> deviceTokens(String panelistId) {
        return new ArrayList<>(panelists.get(panelistId).deviceTokens);
    }

    private static void seed(String id, String email, String password, String nickName, String sex,
            String region, int point, Color avatar, int k) throws JSONException {
        Panelist p = new Panelist();
        p.id = id;
        p.email = email;
        p.password = password;
        p.nickName = nickName;
        p.sex = sex;
        p.region = region;
        p.point = point;
        p.avatar = avatar;

        String[] surveyTitles = { "日常饮食习惯调查", "智能手机使用情况调查", "周末休闲活动调查", "网上购物体验调查" };
        int surveyBase = 1000 * (k + 1);
        for (int i = 0; i < surveyTitles.length; i++) {
            JSONObject survey = new JSONObject()
                    .put("id", surveyBase + i)
                    .put("no", "E" + (surveyBase + i))
                    .put("title", surveyTitles[i])
                    .put("answer_type", 1)
                    .put("point", 10 * (i + 1))
                    .put("send_date", date(-(i + 1) * 24))
                    .put("answer_status", i == 1 ? 1 : 0);
            // the last one has no answer period
            if (i < surveyTitles.length - 1) {
                survey.put("answer_period", date((7 - i) * 24));
            }
            p.surveys.add(survey);
        }
        // the same survey id under another answer type is another survey
        p.surveys.add(new JSONObject().put("id", surveyBase).put("no", "E" + surveyBase + "-2")
                .put("title", surveyTitles[0] + "（追加）").put("answer_type", 2).put("point", 5)
                .put("send_date", date(-2)).put("answer_period", date(48)).put("answer_status", 0));

        String[] voteTitles = { "你每天喝几杯咖啡？", "你最常用的出行方式是？", "你喜欢哪个季节？" };
        for (int i = 0; i < voteTitles.length; i++) {
            p.activeVotes.add(vote(100 * (k + 1) + 90 + i, voteTitles[i], 20 + 7 * i, i == 2 ? 1 : 0,
                    -(i + 1) * 12, 72 + 24 * i));
        }
        // 26 past votes, more than a page of 20
        for (int i = 1; i <= 26; i++) {
            p.inactiveVotes.add(vote(100 * (k + 1) + i, "往期快速问答 第" + i + "期", 100 + i, i % 3 == 0 ? 1 : 0,
                    -24 * (60 - i), -24 * (58 - i)));
        }

        String[][] notices = { { "系统维护通知", "本周六凌晨2点至4点进行系统维护，期间暂停服务。" },
                { "积分兑换活动开始", "本月积分兑换礼品种类增加，欢迎参加。" },
                { "新问卷上线", "新的问卷已经发布，请在电脑上回答。" } };
        for (int i = 0; i < notices.length; i++) {
            p.notices.add(new JSONObject().put("notice_id", 10 * (k + 1) + i).put("title", notices[i][0])
                    .put("start_date", date(-24 * (i + 1))).put("show_at", date(-24 * (i + 1)))
                    .put("content", notices[i][1]));
        }

        // points over this month and the three before it, and one older
        String[] comments = { "回答问卷", "快速问答", "登录奖励" };
        int pointId = 10000 * (k + 1);
        Date now = new Date();
        for (int m : new int[] { 0, 1, 2, 3, 5 }) {
            Calendar month = Calendar.getInstance();
            month.set(Calendar.DAY_OF_MONTH, 1);
            month.set(Calendar.HOUR_OF_DAY, 0);
            month.set(Calendar.MINUTE, 0);
            month.set(Calendar.SECOND, 0);
            month.add(Calendar.MONTH, -m);
            // three points in even months back, two in odd ones
            for (int i = 0; i < 3 - (m % 2); i++) {
                Calendar at = (Calendar) month.clone();
                at.add(Calendar.HOUR_OF_DAY, 10 + 24 * 5 * i);
                Date time = at.getTime().after(now) ? now : at.getTime();
                p.points.add(new JSONObject().put("point_id", pointId++).put("exec_comment", comments[i])
                        .put("add_point_value", 10 * (m + 1) + i).put("exec_time", format(time)));
            }
        }
        panelists.put(id, p);
    }

    private static JSONObject vote(int voteId, String title, int answerNumber, int answerStatus,
            int startHours, int endHours) throws JSONException {
        return new JSONObject().put("vote_id", voteId).put("title", title).put("description", title)
                .put("answer_number", answerNumber).put("answer_status", answerStatus).put("point", 5)
                .put("start_time", date(startHours)).put("end_time", date(endHours));
    }

    private static String date(int hoursFromNow) {
        return format(new Date(System.currentTimeMillis() + hoursFromNow * 3600000L));
    }

    private static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    private static Panelist panelist(JSONObject params) throws Refused {
        String id = tokens.get(params.optString("mobile_token"));
        if (id == null) {
            throw new Refused(107);
        }
        return panelists.get(id);
    }

    private static synchronized Object call(String name, JSONObject params)
            throws Refused, JSONException {
        switch (name) {
        case "login/login": {
            for (Panelist p : panelists.values()) {
                if (p.email != null && p.email.equalsIgnoreCase(params.optString("email"))) {
                    if (!p.password.equals(params.optString("password"))) {
                        throw new Refused(101);
                    }
                    return new JSONObject().put("id", p.id).put("mobile_token", issueToken(p.id));
                }
            }
            throw new Refused(100);
        }
        case "login/checkAndUpdateMobileToken":
            panelist(params);
            return new JSONObject().put("mobile_token", params.getString("mobile_token"));
        case "enquete/getEnqueteList":
            return new JSONArray(panelist(params).surveys);
        case "vote/getActiveVoteList":
            return new JSONArray(panelist(params).activeVotes);
        case "vote/getInactiveVoteList":
            return page(panelist(params).inactiveVotes, "vote_id", params, null);
        case "notice/getNoticeList":
            return new JSONArray(panelist(params).notices);
        case "notice/deleteNotice": {
            int noticeId = Integer.parseInt(params.getString("notice_id"));
            if (!panelist(params).notices.removeIf(n -> n.optInt("notice_id") == noticeId)) {
                throw new Refused(105);
            }
            return true;
        }
        case "point/getPointHistoryList": {
            String yyyymm = params.optString("yyyymm");
            String month = yyyymm.length() == 6 ? yyyymm.substring(0, 4) + "-" + yyyymm.substring(4) : "";
            return page(panelist(params).points, "point_id", params, month);
        }
        case "panelist/getPanelistProfile": {
            Panelist p = panelist(params);
            return new JSONObject().put("nick_name", p.nickName).put("sex", p.sex)
                    .put("panel_region", p.region).put("point", p.point)
                    .put("image", baseUrl + "/images/" + p.id + ".png");
        }
        case "user/sendIphoneDeviceToken":
            panelist(params).deviceTokens.add(params.getString("apn_token"));
            return true;
        default:
            return null;
        }
    }

    /**
     * Rows with key above since_id and below max_id, newest key first, at most limit of them
     * (none or below 1: all); with month, only rows whose exec_time is in it.
     */
    private static JSONArray page(List<JSONObject> rows, String key, JSONObject params, String month) {
        int sinceId = params.optInt("since_id", Integer.MIN_VALUE);
        int maxId = params.optInt("max_id", Integer.MAX_VALUE);
        int limit = params.optInt("limit", 0);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject row : rows) {
            int id = row.optInt(key);
            if (id > sinceId && id < maxId && (month == null || row.optString("exec_time").startsWith(month))) {
                found.add(row);
            }
        }
        found.sort(Comparator.comparingInt((JSONObject row) -> row.optInt(key)).reversed());
        return new JSONArray(limit > 0 && found.size() > limit ? found.subList(0, limit) : found);
    }

    private static void handleApi(HttpExchange exchange) throws IOException {
        String answer;
        int httpStatus = 200;
        try {
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            Charset charset = StandardCharsets.ISO_8859_1;
            if (contentType != null && contentType.contains("charset=")) {
                charset = Charset.forName(contentType.substring(contentType.indexOf("charset=") + 8).trim());
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), charset);
            JSONObject params = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
            Object result = call(exchange.getRequestURI().getPath().substring(API.length()), params);
            if (result == null) {
                httpStatus = 404;
                answer = "{\"status\":{\"code\":404}}";
            } else {
                answer = new JSONObject().put("status", new JSONObject().put("code", 200))
                        .put("result", result).toString();
            }
        } catch (Refused refused) {
            httpStatus = 400;
            answer = "{\"status\":{\"code\":400,\"error_id\":" + refused.errorId + "}}";
        } catch (Exception e) {
            httpStatus = 500;
            answer = "{\"status\":{\"code\":500}}";
        }
        send(exchange, httpStatus, "application/json; charset=UTF-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    /** /images/{panelist id}.png: the panelist's avatar, a square of the panelist's colour. */
    private static void handleImage(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/images/".length());
        Panelist p;
        synchronized (PanelServer.class) {
            p = panelists.get(name.replace(".png", ""));
        }
        if (p == null) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(p.avatar);
        graphics.fillRect(0, 0, 64, 64);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
