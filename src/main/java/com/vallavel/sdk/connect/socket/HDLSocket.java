/*
 * Turns each gateway job into a topic and a JSON body, and sends it as one line over TCP to the IP
 * stored by authentication. send() borrows HDLAuthSocket.request(), so TCP requests share its ids,
 * pending map and three-second timeout. The reader thread passes each line to
 * HDLAuthSocket.receive(), where replies meet their callbacks just as UDP ones do.
 */
package com.vallavel.sdk.connect.socket;

import com.google.gson.JsonObject;
import com.vallavel.sdk.connect.bean.LinkMessage;
import com.vallavel.sdk.connect.bean.request.*;
import com.vallavel.sdk.connect.callback.HDLLinkCallBack;
import com.vallavel.sdk.connect.cloud.*;
import com.vallavel.sdk.connect.config.HDLLinkConfig;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;

// One TCP connection to the certified gateway, opened on first use.
public class HDLSocket {

  public static final int TCP_PORT = 8586;

  private static final HDLSocket instance = new HDLSocket();

  /**
   * Replaced whenever send() reconnects; guarded by send()'s lock.
   */
  private Socket socket;

  public static HDLSocket getInstance() {
    return instance;
  }

  public void UploadDeviceAuth(String mac, String result, String message, String auth_code, HDLLinkCallBack callBack) {
    send("device/auth", body("mac", mac, "result", result, "message", message, "auth_code", auth_code), callBack);
  }

  public void deleteNetwork(String oid, boolean isForce, HDLLinkCallBack callBack) {
    send("network/delete", body("oid", oid, "force", isForce), callBack);
  }

  public void getDeviceList(HDLLinkCallBack callBack) {
    send("device/list", body(), callBack);
  }

  public void getFunctionList(HDLLinkCallBack callBack) {
    send("function/list", body(), callBack);
  }

  public void getFunctionAttribute(List<String> sids, HDLLinkCallBack callBack) {
    send("function/attribute", body("sids", sids), callBack);
  }

  public void propertyDown(List<DeviceControlRequest> request, HDLLinkCallBack callBack) {
    send("property/down", body("list", request), callBack);
  }

  public void propertyRead(List<String> sids, HDLLinkCallBack callBack) {
    send("property/read", body("sids", sids), callBack);
  }

  public void getSceneList(HDLLinkCallBack callBack) {
    send("scene/list", body(), callBack);
  }

  public void getScene(List<String> sids, HDLLinkCallBack callBack) {
    send("scene/get", body("sids", sids), callBack);
  }

  public void controlScene(List<String> sids, HDLLinkCallBack callBack) {
    send("scene/control", body("sids", sids), callBack);
  }

  public void UploadOidList(ListUploadRequest request, HDLLinkCallBack callBack) {
    // Gson writes the request itself, so the body is {"oids":[..]} with no further wrapping.
    send("oid/upload", GsonUtils.getGson().toJson(request), callBack);
  }

  public void UploadSidList(List<ListSidRequest> requestList, HDLLinkCallBack callBack) {
    send("sid/upload", body("list", requestList), callBack);
  }

  public void getRoomList(HDLLinkCallBack callBack) {
    send("room/list", body(), callBack);
  }

  public void getRoomBindList(List<String> uid, HDLLinkCallBack callBack) {
    send("room/bind", body("uids", uid), callBack);
  }

  public void getLogicList(HDLLinkCallBack callBack) {
    send("logic/list", body(), callBack);
  }

  public void editEnableLogic(String sid, boolean enable, HDLLinkCallBack callBack) {
    send("logic/enable", body("sid", sid, "enable", enable), callBack);
  }

  public void tcpSendMsg(String topic, String bodyStr, HDLLinkCallBack callBack) {
    send(topic, bodyStr, callBack);
  }

  public void tcpSendMsg(String topic, String bodyStr) {
    send(topic, bodyStr, null);
  }

  // pairs: each name followed by its value
  private static String body(Object... pairs) {
    // An odd number of arguments throws ArrayIndexOutOfBoundsException. Each value goes through
    // Gson, so body("oid", "gw-1", "force", true) gives {"oid":"gw-1","force":true}, and body()
    // gives {}.
    JsonObject body = new JsonObject();
    for (int i = 0; i < pairs.length; i += 2) {
      body.add((String) pairs[i], GsonUtils.getGson().toJsonTree(pairs[i + 1]));
    }
    return body.toString();
  }

  // Connects again when the certified gateway changed or the connection ended.
  private synchronized void send(String topic, String body, HDLLinkCallBack callBack) {
    // The lock keeps two threads' lines from interleaving and from reconnecting at once; a slow
    // connect makes other sends wait.
    HDLAuthSocket auth = HDLAuthSocket.getInstance();
    // The callback is parked before connecting, so a missing IP or a failed connect reaches it as
    // -1 through fail(), and its later timeout finds nothing.
    LinkMessage msg = auth.request(topic, body, callBack);
    String ip = HDLLinkConfig.getInstance().getIpAddress();
    try {
      // After a network/deleted push the IP is null, so every TCP job fails with -1 until
      // authentication runs again.
      if (ip == null) throw new IOException("未认证，没有网关IP");
      // The reader closes its socket when the stream ends, so after the gateway hangs up
      // isClosed() is true and the next send reconnects; a new certified IP also reconnects.
      if (socket == null || socket.isClosed() || !socket.getInetAddress().getHostAddress().equals(ip)) {
        // Closing the old socket ends its reader thread.
        if (socket != null) socket.close();
        Socket connection = new Socket(ip, TCP_PORT);
        new Thread(() -> read(connection)).start();
        socket = connection;
      }
      // Gson's compact output holds no raw newline, so each message is exactly one line.
      socket.getOutputStream().write((GsonUtils.getGson().toJson(msg) + "\n").getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      auth.fail(msg.id, new HDLException(-1, e.toString()));
    }
  }

  private static void read(Socket connection) {
    // The connection closes when the lines end, which is how send() notices that it ended.
    try (connection; Scanner lines = new Scanner(connection.getInputStream(), StandardCharsets.UTF_8)) {
      while (lines.hasNextLine()) HDLAuthSocket.getInstance().receive(lines.nextLine());
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
