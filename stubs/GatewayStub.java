/*
 * Each UDP datagram and each TCP line is read as a LinkMessage, answered by the synchronized
 * answer method so requests change the shared JSON tree one at a time, and sent back with the same
 * id and topic and code 0 or, on a runtime exception, 400 with its message. Every topic but search
 * must carry the file's network. List topics return a whole list for an empty body, else the items
 * named in the body. Changes stay in memory, and property, scene and logic changes push the
 * changed item, with no id, as status to every TCP client.
 */
package stubs;

import com.google.gson.*;
import com.vallavel.sdk.connect.bean.LinkMessage;
import com.vallavel.sdk.connect.socket.*;
import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the gateway device, which can't be had here: a plain gateway on 127.0.0.1 and the
 * SDK's ports, serving and changing the network in stubs/gateway.json.
 */
public class GatewayStub {

  // The lists, whole or only the items named by sids (uids for rooms).
  private static final Map<String, String> LISTS = Map.of("device/list", "devices", "function/list", "functions",
      "function/attribute", "functions", "property/read", "functions", "scene/list", "scenes", "scene/get", "scenes",
      "room/list", "rooms", "room/bind", "rooms", "logic/list", "logics");

  private final Gson gson = new Gson();
  private final JsonObject data = JsonParser.parseString(Files.readString(Path.of("stubs/gateway.json"))).getAsJsonObject();
  private final DatagramSocket udp = new DatagramSocket(HDLAuthSocket.UDP_PORT, InetAddress.getLoopbackAddress());
  private final ServerSocket tcp = new ServerSocket(HDLSocket.TCP_PORT, 50, InetAddress.getLoopbackAddress());
  private final List<Socket> clients = new CopyOnWriteArrayList<>();

  public GatewayStub() throws IOException {
    new Thread(this::serveUdp).start();
    new Thread(this::serveTcp).start();
  }

  private void serveUdp() {
    byte[] buffer = new byte[65535];
    try {
      while (true) {
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        udp.receive(packet);
        byte[] reply = answer(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8));
        udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
      }
    } catch (IOException closed) {
    }
  }

  private void serveTcp() {
    try {
      while (true) {
        Socket client = tcp.accept();
        clients.add(client);
        new Thread(() -> {
          try (Scanner lines = new Scanner(client.getInputStream(), StandardCharsets.UTF_8)) {
            while (lines.hasNextLine()) write(client, answer(lines.nextLine()));
          } catch (IOException closed) {
          }
          clients.remove(client);
        }).start();
      }
    } catch (IOException closed) {
    }
  }

  private static void write(Socket client, byte[] message) throws IOException {
    synchronized (client) {
      client.getOutputStream().write(message);
    }
  }

  private byte[] envelope(String id, String topic, JsonElement body) {
    LinkMessage msg = new LinkMessage(id, text(data, "network"), topic, body.toString());
    return (gson.toJson(msg) + "\n").getBytes(StandardCharsets.UTF_8);
  }

  private synchronized byte[] answer(String text) throws IOException {
    LinkMessage msg = gson.fromJson(text, LinkMessage.class);
    JsonObject reply = new JsonObject();
    try {
      reply.add("data", handle(msg.topic, msg.network, JsonParser.parseString(msg.body).getAsJsonObject()));
      reply.addProperty("code", 0);
      reply.addProperty("message", "success");
    } catch (RuntimeException e) {
      reply.addProperty("code", 400);
      reply.addProperty("message", e.getMessage());
    }
    return envelope(msg.id, msg.topic, reply);
  }

  private JsonElement handle(String topic, String network, JsonObject in) throws IOException {
    if (!topic.equals("search") && !text(data, "network").equals(network)) throw new IllegalArgumentException("not this network");
    if (LISTS.containsKey(topic)) return in.size() == 0 ? data.get(LISTS.get(topic)) : select(LISTS.get(topic), in);
    switch (topic) {
      case "search":
        return gson.toJsonTree(Map.of("network", text(data, "network"), "ip", "127.0.0.1"));
      case "auth":
        if (text(in, "mac").isEmpty() || text(in, "secret").isEmpty()) throw new IllegalArgumentException("no mac or secret");
        return gson.toJsonTree(Map.of("oid", text(data, "oid")));
      case "property/down":
        for (JsonElement control : in.getAsJsonArray("list")) control(control.getAsJsonObject());
        return null;
      case "scene/control":
        for (JsonElement scene : select("scenes", in)) {
          for (JsonElement action : scene.getAsJsonObject().getAsJsonArray("actions")) control(action.getAsJsonObject());
        }
        return null;
      case "oid/upload":
        for (JsonElement oid : in.getAsJsonArray("oids")) data.getAsJsonArray("devices").add(gson.toJsonTree(Map.of("oid", oid)));
        return null;
      case "sid/upload":
        data.getAsJsonArray("functions").addAll(in.getAsJsonArray("list"));
        return null;
      case "device/auth":
        find("devices", "mac", text(in, "mac")).add("auth", in);
        return null;
      case "logic/enable":
        set("logics", text(in, "sid"), "enable", in.get("enable"));
        return null;
      case "network/delete":
        if (!text(data, "oid").equals(text(in, "oid"))) throw new IllegalArgumentException("unknown oid");
        push(HDLAuthSocket.TOPIC_NETWORK_DELETED, in);
        return null;
      default:
        throw new IllegalArgumentException("unknown topic " + topic);
    }
  }

  private void control(JsonObject control) throws IOException {
    set("functions", text(control, "sid"), text(control, "key"), control.get("value"));
  }

  // Sets a field of an item and pushes the item's new status.
  private void set(String list, String sid, String key, JsonElement value) throws IOException {
    JsonObject item = find(list, "sid", sid);
    item.add(key, value);
    push("status", item);
  }

  private void push(String topic, JsonElement body) throws IOException {
    for (Socket client : clients) write(client, envelope(null, topic, body));
  }

  private static String text(JsonObject object, String key) {
    return object.has(key) ? object.get(key).getAsString() : "";
  }

  private JsonObject find(String list, String key, String value) {
    for (JsonElement item : data.getAsJsonArray(list)) {
      if (text(item.getAsJsonObject(), key).equals(value)) return item.getAsJsonObject();
    }
    throw new IllegalArgumentException("unknown " + key + " " + value);
  }

  private JsonArray select(String list, JsonObject in) {
    String key = list.equals("rooms") ? "uid" : "sid";
    JsonArray items = new JsonArray();
    for (JsonElement id : in.getAsJsonArray(key + "s")) items.add(find(list, key, id.getAsString()));
    return items;
  }
}
