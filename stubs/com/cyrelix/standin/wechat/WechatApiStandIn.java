// Stand-in for WeChat's API host api.weixin.qq.com (an outside service), for the QR-code login of
// WechatServiceImpl: cgi-bin/token, wxa/getwxacodeunlimit and wxa/business/getuserphonenumber.
package com.cyrelix.standin.wechat;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A WeChat API on 127.0.0.1, answering as WeChat does:
 * <ul>
 * <li>GET /cgi-bin/token?grant_type=client_credential&amp;appid=..&amp;secret=.. - a new access token
 * (errcode 40013 when appid or secret is empty);</li>
 * <li>POST /wxa/getwxacodeunlimit?access_token=.. with {"scene":..} - a JPEG (Content-Type
 * image/jpeg), or a JSON error (40001 unknown token, 41030 no scene);</li>
 * <li>POST /wxa/business/getuserphonenumber?access_token=.. with {"code":..} - the phone number of
 * the code. The stand-in's codes are "phone-" followed by the number, e.g. "phone-13800000000";
 * other codes answer 40029 invalid code.</li>
 * </ul>
 * Start it with {@link #start(int)} or {@code main(port)}.
 */
public class WechatApiStandIn {

    private static final Logger logger = LoggerFactory.getLogger(WechatApiStandIn.class);

    private static final Pattern PHONE_CODE = Pattern.compile("^phone-(\\d{5,20})$");

    private final ObjectMapper objectMapper = new ObjectMapper();

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private HttpServer server;

    public static void main(String[] args) throws IOException {
        new WechatApiStandIn().start(args.length > 0 ? Integer.parseInt(args[0]) : 18091);
    }

    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/cgi-bin/token", this::token);
        server.createContext("/wxa/getwxacodeunlimit", this::qrcode);
        server.createContext("/wxa/business/getuserphonenumber", this::phoneNumber);
        server.start();
        logger.info("WeChat API stand-in on 127.0.0.1:" + server.getAddress().getPort());
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * @return the port it listens on (useful after start(0))
     */
    public int getPort() {
        return server.getAddress().getPort();
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        // Any non-empty appid and secret get a token here. WeChat also checks that they belong to
        // a registered app.
        if (!"client_credential".equals(query.get("grant_type")) || isEmpty(query.get("appid")) || isEmpty(query.get("secret"))) {
            json(exchange, error(40013, "invalid appid"));
            return;
        }
        String token = "standin-" + UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        Map<String, Object> body = new HashMap<>();
        body.put("access_token", token);
        body.put("expires_in", 7200);
        json(exchange, body);
    }

    private void qrcode(HttpExchange exchange) throws IOException {
        if (!tokens.contains(query(exchange).get("access_token"))) {
            json(exchange, error(40001, "invalid credential, access_token is invalid or not latest"));
            return;
        }
        JsonNode body = objectMapper.readTree(read(exchange.getRequestBody()));
        String scene = body == null || body.get("scene") == null ? null : body.get("scene").asText();
        if (isEmpty(scene)) {
            json(exchange, error(41030, "invalid page or scene"));
            return;
        }
        int width = body.get("width") == null ? 430 : Math.max(280, Math.min(1280, body.get("width").asInt()));
        BufferedImage image = new BufferedImage(width, width, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, width, width);
        graphics.setColor(Color.BLACK);
        // Only the scene is drawn as text, so the image is not a scannable code like the one
        // WeChat returns.
        graphics.drawString("scene " + scene, 10, width / 2);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpeg", out);
        send(exchange, "image/jpeg", out.toByteArray());
    }

    private void phoneNumber(HttpExchange exchange) throws IOException {
        if (!tokens.contains(query(exchange).get("access_token"))) {
            json(exchange, error(40001, "invalid credential, access_token is invalid or not latest"));
            return;
        }
        JsonNode body = objectMapper.readTree(read(exchange.getRequestBody()));
        String code = body == null || body.get("code") == null ? "" : body.get("code").asText();
        // A code may be used again here, unlike WeChat, where a phone code works only once.
        Matcher matcher = PHONE_CODE.matcher(code);
        if (!matcher.matches()) {
            json(exchange, error(40029, "invalid code"));
            return;
        }
        Map<String, Object> phoneInfo = new HashMap<>();
        phoneInfo.put("phoneNumber", matcher.group(1));
        phoneInfo.put("purePhoneNumber", matcher.group(1));
        phoneInfo.put("countryCode", "86");
        Map<String, Object> result = error(0, "ok");
        result.put("phone_info", phoneInfo);
        json(exchange, result);
    }

    private Map<String, Object> error(int code, String message) {
        Map<String, Object> body = new HashMap<>();
        body.put("errcode", code);
        body.put("errmsg", message);
        return body;
    }

    private void json(HttpExchange exchange, Object body) throws IOException {
        send(exchange, "application/json; charset=UTF-8", objectMapper.writeValueAsBytes(body));
    }

    private void send(HttpExchange exchange, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> result = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) {
            return result;
        }
        for (String pair : query.split("&")) {
            int index = pair.indexOf('=');
            if (index > 0) {
                result.put(URLDecoder.decode(pair.substring(0, index), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(index + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
