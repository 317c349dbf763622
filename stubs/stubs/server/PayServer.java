// Stand-in for the app's order and pay server (billing; it can't be had here): a small HTTP
// server on 127.0.0.1 that answers the JSON the app's HttpManager reads. It prices orders and
// makes pay orders for Alipay (1000) and WeChat (2000); no money moves.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class PayServer {
    private static final Gson GSON = new Gson();
    private static HttpServer server;

    /**
     * Starts the server on 127.0.0.1:port unless this process runs it already.
     */
    public static synchronized void start(int port) throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", PayServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        JsonObject answer;
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            answer = answer(exchange.getRequestURI().getPath(), JsonParser.parseReader(reader).getAsJsonObject());
        } catch (RuntimeException e) {
            answer = head("1", "bad request: " + e.getMessage());
        }
        byte[] body = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private static JsonObject answer(String path, JsonObject request) {
        if (text(request, "userid").isEmpty()) {
            return head("1", "userid is missing");
        }
        if (path.endsWith("/addrecoverlist")) {
            return head("0", "ok");
        }
        int imgcount;
        try {
            imgcount = Integer.parseInt(text(request, "imgcount"));
        } catch (NumberFormatException e) {
            imgcount = 0;
        }
        if (imgcount <= 0) {
            return head("1", "imgcount must be a positive number");
        }
        String price = String.format(Locale.ROOT, "%.2f", imgcount * 2.0);
        JsonObject data = new JsonObject();
        if (path.endsWith("/order")) {
            data.addProperty("imgcount", String.valueOf(imgcount));
            data.addProperty("paytitle", "照片恢复");
            data.addProperty("paycontent", "恢复" + imgcount + "张照片,每张2.00元");
            data.addProperty("payprice", price);
        } else if (path.endsWith("/pay")) {
            String platform = text(request, "payplatformno");
            String orderno = UUID.randomUUID().toString().replace("-", "");
            data.addProperty("payorderno", orderno);
            data.addProperty("payplatformno", platform);
            if ("1000".equals(platform)) {
                data.addProperty("payorder", "out_trade_no=" + orderno + "&total_amount=" + price
                        + "&subject=" + imgcount + "&sign=" + sign(orderno + price));
            } else if ("2000".equals(platform)) {
                Map<String, String> order = new LinkedHashMap<>();
                order.put("appid", "stub-app");
                order.put("partnerid", "stub-partner");
                order.put("prepayid", "wx" + orderno);
                order.put("package", "Sign=WXPay");
                order.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
                order.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                order.put("sign", sign(order.toString()));
                data.addProperty("payorder", GSON.toJson(order));
            } else {
                return head("1", "unknown payplatformno " + platform);
            }
        } else {
            return head("1", "unknown request " + path);
        }
        JsonObject answer = head("0", "ok");
        answer.add("data", data);
        return answer;
    }

    private static String text(JsonObject request, String key) {
        return request.has(key) && !request.get(key).isJsonNull() ? request.get(key).getAsString() : "";
    }

    private static JsonObject head(String resultCode, String resultMsg) {
        JsonObject head = new JsonObject();
        head.addProperty("resultCode", resultCode);
        head.addProperty("resultMsg", resultMsg);
        JsonObject answer = new JsonObject();
        answer.add("head", head);
        return answer;
    }

    private static String sign(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
