/*
 * Signs outgoing cloud requests unless they carry a non-empty IgnoreSignHeader header. Form fields
 * are copied into a JSON object; any other body is parsed as a JSON object. appKey and timestamp
 * are added, and an MD5 sign is computed over the sorted fields plus the app secret. The body is
 * then replaced with that JSON and sent as a POST. Bodies that are empty or are not a JSON object
 * pass through unchanged.
 */
package com.vallavel.sdk.connect.cloud.interceptor;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vallavel.sdk.connect.HDLLink;
import com.vallavel.sdk.connect.cloud.MD5Utils;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

/**
 * 为请求体添加 appKey、timestamp、sign 公共参数
 */
public class EncryptInterceptor implements Interceptor {

  @NonNull
  @Override
  public Response intercept(@NonNull Chain chain) throws IOException {
    Request request = chain.request();
    Headers headers = request.headers();
    // The header only has to be present with a non-empty value; its content is not checked.
    if (!isIgnoreSignHeader(headers)) {
      return chain.proceed(encrypt(request));
    }
    return chain.proceed(request);
  }

  /**
   * 加密正文
   *
   * @param request
   * @return
   */
  private Request encrypt(Request request) {
    // Milliseconds since the epoch, as text; it is one of the signed fields, so the sign changes
    // with each request.
    String timestamp = String.valueOf(System.currentTimeMillis());
    String appKey = HDLLink.getInstance().getAppKey();
    String appSecret = HDLLink.getInstance().getAppSecret();
    JsonObject json = getBodyJson(request);
    if (json != null) {
      // appKey and timestamp are added before getSign so they are part of the signed string. sign
      // is added afterwards, so it is never signed itself. A null appKey is stored as JSON null
      // and is left out of the string.
      json.addProperty("appKey", appKey);
      json.addProperty("timestamp", timestamp);
      String sign = getSign(json, appSecret);
      json.addProperty("sign", sign);
      RequestBody newBody = RequestBody.create(json.toString(), MediaType.parse("application/json;charset=UTF-8"));
      // The request is always rebuilt as a POST with a JSON content type, even when it started as
      // a form.
      return request.newBuilder().post(newBody).build();
    }
    // Reached when the body is missing, empty or not a JSON object; the request then goes out
    // unsigned.
    return request;
  }

  /**
   * 获取签名
   *
   * @param json
   * @param appSecret
   * @return
   */
  private String getSign(JsonObject json, String appSecret) {
    // Example: fields {mac=A1, appKey=k, timestamp=5} give "appKey=k&mac=A1&timestamp=5". The
    // secret is appended with no separator, then the whole string is MD5-hashed.
    StringBuilder builder = new StringBuilder();
    String parameter = jsonToUrlParameter(json);
    builder.append(parameter);
    builder.append(appSecret);
    String plainText = builder.toString();
    //MD5 加密
    return MD5Utils.encodeMD5(plainText);
  }

  /**
   * 请求头带 IgnoreSignHeader 时不签名
   *
   * @param headers
   * @return
   */
  private boolean isIgnoreSignHeader(Headers headers) {
    String ignoreSign = headers.get("IgnoreSignHeader");
    return !TextUtils.isEmpty(ignoreSign);
  }

  /**
   * 获取Json格式的请求体
   *
   * @param request
   * @return
   */
  private JsonObject getBodyJson(Request request) {
    RequestBody requestBody = request.body();
    // addProperty replaces existing keys, so a repeated form name keeps only its last value. For
    // example, a=1&a=2 becomes {"a":"2"}.
    if (requestBody instanceof FormBody) {
      JsonObject json = new JsonObject();
      FormBody oldFormBody = (FormBody) requestBody;
      for (int i = 0; i < oldFormBody.size(); i++) {
        json.addProperty(oldFormBody.name(i), oldFormBody.value(i));
      }
      return json;
    }
    try {
      String oldRequestBody = getBodyString(request);
      if (TextUtils.isEmpty(oldRequestBody)) return null;
      // A body that is a JSON array or primitive makes getAsJsonObject throw, which is caught
      // below and gives null.
      return JsonParser.parseString(oldRequestBody).getAsJsonObject();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * 获取请求体String
   *
   * @param request
   * @return
   */
  private String getBodyString(Request request) {
    try {
      RequestBody body = request.body();
      // A missing body gives an empty string, which getBodyJson turns into null.
      if (body == null) return "";
      Buffer buffer = new Buffer();
      body.writeTo(buffer);
      Charset charset = Charset.forName("UTF-8");
      MediaType contentType = body.contentType();
      if (contentType != null) {
        // The charset declared in the content type wins; UTF-8 is used only when none is declared.
        charset = contentType.charset(charset);
      }
      return buffer.readString(charset);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return "";
  }

  /**
   * 获取按照字母升序排序
   *
   * @param json
   * @return request to json
   */
  private String jsonToUrlParameter(JsonObject json) {
    Map<String, JsonElement> map = json.asMap();
    Uri.Builder builder = new Uri.Builder();
    List<String> keys = new ArrayList<>(map.keySet());
    // The sort is plain String order and case-sensitive, so "Zone" sorts before "appKey".
    Collections.sort(keys);
    for (String key : keys) {
      JsonElement element = map.get(key);
      // Objects and arrays become their JSON text here and are then rejected by valueNeedSign, so
      // nested values are never signed.
      String value = element.isJsonPrimitive() ? element.getAsString() : element.isJsonNull() ? null : element.toString();
      if (valueNeedSign(value)) {
        builder.appendQueryParameter(key, value);
      }
    }
    // getQuery returns the decoded query, so the signed string holds raw values, not
    // percent-encoded ones. The timestamp always qualifies, so the query is never empty.
    return builder.build().getQuery();
  }

  /**
   * 请求参数value是否需要加密
   *
   * @param value The value to check
   * @return 是否需要加密
   */
  private static boolean valueNeedSign(String value) {
    try {
      // Null or empty values are left out of the signed string.
      if (TextUtils.isEmpty(value)) {
        return false;
      }
      String urlStr = URLDecoder.decode(value, "utf-8");
      char first = urlStr.charAt(0);
      // Checks the first character after URL-decoding, so "%7B..." is treated like "{..." and left
      // out.
      return first != '{' && first != '[';
    } catch (Exception e) {
      e.printStackTrace();
    }
    // A value that fails to decode, such as "50%", lands here and is left out of the signed
    // string.
    return false;
  }
}
