/*
 * Every request, UDP here or TCP through HDLSocket, goes through request(). It takes the next id
 * and, when a callback is given, parks that callback in pending with a three-second timeout.
 * Replies arrive on this socket's receive thread or an HDLSocket reader and reach receive().
 * receive() posts each to EventDispatcher, handles a network-deleted push, then hands it to the
 * callback under its id. Searches skip pending and instead listen on EventDispatcher for a
 * one-second window. So callbacks run on the receive, reader or timer thread, or on the caller's
 * thread for a send failure.
 */
package com.vallavel.sdk.connect.socket;

import com.google.gson.*;
import com.vallavel.sdk.common.event.*;
import com.vallavel.sdk.connect.HDLLink;
import com.vallavel.sdk.connect.bean.LinkMessage;
import com.vallavel.sdk.connect.bean.request.AuthenticateRequest;
import com.vallavel.sdk.connect.callback.*;
import com.vallavel.sdk.connect.cloud.*;
import com.vallavel.sdk.connect.config.HDLLinkConfig;

import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.*;
import java.util.concurrent.atomic.*;
import java.util.function.Consumer;

// UDP search, authentication and sends; also handles all replies and pushes, UDP or TCP.
public class HDLAuthSocket {

  public static final int UDP_PORT = 8585;
  public static final String TOPIC_NETWORK_DELETED = "network/deleted";
  // The system property link.address replaces both search targets.
  private static final String MULTICAST_ADDRESS = System.getProperty("link.address", "239.255.168.188");
  private static final String BROADCAST_ADDRESS = System.getProperty("link.address", "255.255.255.255");

  private static final HDLAuthSocket instance = new HDLAuthSocket();

  /**
   * One socket, on a free local port, for all sends; gateways answer to that port, so the receive
   * thread sees every reply.
   */
  private final DatagramSocket socket;
  /**
   * Keyed by request id and removed by the reply, the timeout or a send failure, whichever comes
   * first, so each callback fires at most once.
   */
  private final Map<String, HDLLinkResponseCallBack> pending = new ConcurrentHashMap<>();
  /**
   * UDP and TCP requests share these ids: 1, 2, 3 and so on.
   */
  private final AtomicInteger lastId = new AtomicInteger();
  /**
   * One thread runs every timeout and search window, in order of due time.
   */
  private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

  private HDLAuthSocket() {
    try {
      socket = new DatagramSocket();
      socket.setBroadcast(true);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    // A non-daemon thread that runs for the life of the process.
    new Thread(this::receiveLoop).start();
  }

  public static HDLAuthSocket getInstance() {
    return instance;
  }

  // onSuccess gets the reply of each gateway found (data: network, ip); onError, none found.
  public interface SearchGatewayCallBack extends HDLLinkCallBack {
  }

  public void searchGatewayMulticast(SearchGatewayCallBack callBack) {
    search(MULTICAST_ADDRESS, null, callBack::onSuccess, callBack);
  }

  public void searchGatewayBroadcast(SearchGatewayCallBack callBack) {
    search(BROADCAST_ADDRESS, null, callBack::onSuccess, callBack);
  }

  // Authenticates with the first gateway found of the selected network, or of any when none is.
  public void startAuthenticateRequest(AuthenticateRequest request, HDLLinkCallBack callBack) {
    AtomicBoolean sent = new AtomicBoolean();
    search(MULTICAST_ADDRESS, HDLLinkConfig.getInstance().getNetworkName(), body -> {
      // Only the first matching reply triggers authentication; other gateways in the same window
      // are ignored.
      if (!sent.compareAndSet(false, true)) return;
      JsonObject gateway = data(body);
      // Stored before sending, because request() stamps the network name into the auth envelope;
      // with none selected, a first reply from home selects home.
      HDLLinkConfig.getInstance().setNetworkName(gateway.get("network").getAsString());
      sendAuthenticateRequest(gateway.get("ip").getAsString(), request, callBack);
    }, callBack);
  }

  public void sendAuthenticateRequest(String ip, AuthenticateRequest request, HDLLinkCallBack callBack) {
    send(ip, request("auth", GsonUtils.getGson().toJson(request), new HDLLinkCallBack() {
      @Override
      public void onSuccess(String body) {
        // Certification is stored before the caller's onSuccess runs, so the caller already sees
        // it; the IP kept is the one the request went to.
        HDLLinkConfig.getInstance().setCertified(data(body).get("oid").getAsString(), ip);
        callBack.onSuccess(body);
      }

      @Override
      public void onError(HDLException e) {
        callBack.onError(e);
      }
    }));
  }

  public void udpSendMsg(String topic, String bodyStr, boolean broadcast, HDLLinkResponseCallBack callBack) {
    send(broadcast ? BROADCAST_ADDRESS : MULTICAST_ADDRESS, request(topic, bodyStr, callBack));
  }

  public void udpSendMsg(String topic, String bodyStr, boolean broadcast) {
    // Without a callback nothing waits in pending and no timeout is set; the reply reaches only
    // EventDispatcher listeners.
    udpSendMsg(topic, bodyStr, broadcast, null);
  }

  // The answers, as many as come in the window, are taken from the dispatcher.
  private void search(String address, String network, Consumer<String> found, HDLLinkCallBack callBack) {
    LinkMessage msg = request("search", "{}", null);
    AtomicBoolean any = new AtomicBoolean();
    EventListener listener = received -> {
      LinkMessage reply = (LinkMessage) received;
      // With network null, any gateway matches. found runs once for each matching reply, on the
      // receiving thread.
      if (msg.id.equals(reply.id) && (network == null || network.equals(reply.network))) {
        any.set(true);
        found.accept(reply.body);
      }
    };
    // The listener is registered before the datagram goes out, so a fast reply is not missed.
    EventDispatcher.getInstance().registerAllTopicsListener(listener);
    // After one second the window closes: later replies are dropped, and -2 is reported only when
    // none matched.
    timer.schedule(() -> {
      EventDispatcher.getInstance().removeAllTopicsListener(listener);
      if (!any.get()) callBack.onError(new HDLException(-2, "未找到网关"));
    }, 1, TimeUnit.SECONDS);
    send(address, msg);
  }

  // The envelope of a request; its callback waits for the reply with its id, or times out.
  LinkMessage request(String topic, String body, HDLLinkResponseCallBack callBack) {
    String id = String.valueOf(lastId.incrementAndGet());
    if (callBack != null) {
      // Parked before the message is sent, so a reply that races the send still finds it.
      pending.put(id, callBack);
      // fail() reports -2 only if the callback still waits; a reply that came first has already
      // removed it.
      timer.schedule(() -> fail(id, new HDLException(-2, "无回复")), 3, TimeUnit.SECONDS);
    }
    return new LinkMessage(id, HDLLinkConfig.getInstance().getNetworkName(), topic, body);
  }

  void fail(String id, HDLException e) {
    HDLLinkResponseCallBack callBack = pending.remove(id);
    if (callBack != null) callBack.onError(e);
  }

  void receive(String text) {
    try {
      LinkMessage msg = GsonUtils.getGson().fromJson(text, LinkMessage.class);
      // Every message, reply or push, goes to listeners first, including an open search window.
      EventDispatcher.getInstance().post(msg);
      if (TOPIC_NETWORK_DELETED.equals(msg.topic)) {
        // Certification is cleared before HDLLink's listener is told, so the listener already sees
        // it gone.
        HDLLinkConfig.getInstance().setCertified(null, null);
        DeleteNetworkListener listener = HDLLink.getInstance().listener;
        if (listener != null) listener.onDeleteNetwork();
      }
      // Pushes have no id, and an id that timed out is no longer pending; both end here.
      HDLLinkResponseCallBack callBack = msg.id == null ? null : pending.remove(msg.id);
      if (callBack == null) return;
      // The body must be a JSON object with a code: 0 goes to onSuccess with the whole envelope,
      // any other code to onError.
      HDLException error = HDLException.of(JsonParser.parseString(msg.body).getAsJsonObject());
      if (error == null) {
        callBack.onSuccess(msg);
      } else {
        callBack.onError(error);
      }
    } catch (RuntimeException e) {
      e.printStackTrace();
    }
  }

  private void send(String address, LinkMessage msg) {
    // The whole envelope travels as one datagram to port 8585; getByName also accepts host names.
    byte[] data = GsonUtils.getGson().toJson(msg).getBytes(StandardCharsets.UTF_8);
    try {
      socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(address), UDP_PORT));
    } catch (IOException e) {
      // A send failure ends the request at once with -1; if no callback is pending, nothing
      // happens.
      fail(msg.id, new HDLException(-1, e.toString()));
    }
  }

  private void receiveLoop() {
    // 65535 bytes holds the largest UDP payload; reusing the buffer works because the text is
    // copied out before the next receive.
    byte[] buffer = new byte[65535];
    while (true) {
      // A new packet each time restores the full length, which receive() shrinks to the size of
      // the last datagram.
      DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
      try {
        socket.receive(packet);
        receive(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8));
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  static JsonObject data(String body) {
    // Throws when the body is not JSON or its data is not an object.
    return JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("data");
  }
}
