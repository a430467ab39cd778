/*
 * Each request body is read as JSON and re-signed without its sign field: sorted key=value pairs,
 * skipping empty values and ones starting with { or [, joined by &, app secret appended, MD5 in
 * hex. A mismatch or other appKey gets code 10001; otherwise code 0.
 */
package stubs;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import com.vallavel.sdk.connect.cloud.HdlCloudApi;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the cloud server, which can't be had here: an HTTP server on 127.0.0.1 with one app
 * key and one release. It checks signs, gives each MAC its own device secret, answers version checks.
 */
public class CloudStub {

  public static final String APP_KEY = "demo-app-key";
  public static final String APP_SECRET = "demo-app-secret";
  public static final String APP_CODE = "demo-app";
  private static final JsonObject RELEASE = JsonParser.parseString("{\"version\":\"3\",\"downloadUrl\":"
      + "\"https://download.example/demo-app-3.apk\",\"notes\":\"Faster gateway search\"}").getAsJsonObject();

  private final Map<String, String> deviceSecrets = new ConcurrentHashMap<>();
  private final HttpServer server;

  public CloudStub(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::answer);
    server.start();
  }

  private void answer(HttpExchange exchange) throws IOException {
    JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    JsonObject reply = new JsonObject();
    String sign = text(request, "sign");
    request.remove("sign");
    if (!APP_KEY.equals(text(request, "appKey")) || !sign.equals(sign(request))) {
      reply.addProperty("code", 10001);
      reply.addProperty("message", "bad sign or unknown appKey");
    } else {
      reply.addProperty("code", 0);
      reply.addProperty("message", "success");
      if (exchange.getRequestURI().getPath().equals(HdlCloudApi.APPLY_DEVICE_SECRET)) {
        reply.addProperty("data", deviceSecrets.computeIfAbsent(text(request, "mac"), mac -> UUID.randomUUID().toString()));
      } else if (exchange.getRequestURI().getPath().equals(HdlCloudApi.CHECK_APP_VERSION_URL) && APP_CODE.equals(text(request, "appCode"))
          && Integer.parseInt(text(request, "version")) < Integer.parseInt(text(RELEASE, "version"))) {
        reply.add("data", RELEASE);
      }
    }
    byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(200, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  private static String text(JsonObject object, String key) {
    return object.has(key) ? object.get(key).getAsString() : "";
  }

  // EncryptInterceptor's sign, written apart from it.
  private static String sign(JsonObject request) throws IOException {
    StringJoiner text = new StringJoiner("&");
    new TreeMap<>(request.asMap()).forEach((key, value) -> {
      String plain = value.getAsString();
      if (!plain.isEmpty() && !plain.startsWith("{") && !plain.startsWith("[")) text.add(key + "=" + plain);
    });
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest((text + APP_SECRET).getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException e) {
      throw new IOException(e);
    }
  }
}
