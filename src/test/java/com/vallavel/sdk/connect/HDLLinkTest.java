/*
 * Drives every public job of HDLLink against a local cloud server and gateway that are started
 * once for the whole class. State changed in the gateway by one test therefore stays for the next.
 * Each call gets a Reply, a CompletableFuture that fits every callback type, and body() blocks on
 * it. errorCode() turns an expected failure into its HDLException code.
 */
package com.vallavel.sdk.connect;

import static org.junit.Assert.*;
import static stubs.CloudStub.*;

import com.vallavel.sdk.common.event.EventDispatcher;
import com.vallavel.sdk.common.event.EventListener;
import com.vallavel.sdk.connect.bean.LinkMessage;
import com.vallavel.sdk.connect.bean.request.*;
import com.vallavel.sdk.connect.bean.response.UpdateInfo;
import com.vallavel.sdk.connect.cloud.*;
import com.vallavel.sdk.connect.cloud.interceptor.EncryptInterceptor;
import com.vallavel.sdk.connect.config.HDLLinkConfig;
import com.vallavel.sdk.connect.socket.HDLAuthSocket;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.concurrent.*;
import java.util.function.Consumer;
import okhttp3.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import stubs.*;

// Each job through HDLLink against the stand-ins; each test starts certified, by a search.
@RunWith(RobolectricTestRunner.class)
public class HDLLinkTest {

  private static final AuthenticateRequest DEVICE = new AuthenticateRequest("A1B2C3D4E5F6", "device-secret");
  private final HDLLink link = HDLLink.getInstance();
  /**
   * Collects what the listener sees, for the raw-message test.
   */
  private final BlockingQueue<LinkMessage> received = new LinkedBlockingQueue<>();
  private final EventListener listener = msg -> received.add((LinkMessage) msg);

  /**
   * Runs once for all tests, so data written by one test persists for later ones.
   */
  @BeforeClass
  public static void startStandIns() throws Exception {
    new CloudStub(URI.create(HdlCloudApi.BASE_CHINA_URL).getPort());
    new GatewayStub();
  }

  @Before
  public void authenticate() throws Exception {
    // Clearing the network lets the search take any gateway, undoing selectNetwork("office") from
    // an earlier test.
    link.selectNetwork(null);
    body(r -> link.startAuthenticateRequest(DEVICE, r));
  }

  // Waits for the answer of one SDK call.
  static class Reply extends CompletableFuture<String> implements HDLAuthSocket.SearchGatewayCallBack,
      CallBackListener, CheckAppVersionListener {

    /**
     * Serves both HDLLinkCallBack and CallBackListener, whose onSuccess(String) signatures are the
     * same.
     */
    public void onSuccess(String body) {
      complete(body);
    }

    public void onSuccess(UpdateInfo updateInfo) {
      // Gson writes a null UpdateInfo as the text null, which the no-update check expects.
      complete(GsonUtils.getGson().toJson(updateInfo));
    }

    public void onError(HDLException e) {
      // get() then throws ExecutionException with this HDLException as its cause.
      completeExceptionally(e);
    }
  }

  static String body(Consumer<Reply> call) throws Exception {
    Reply reply = new Reply();
    call.accept(reply);
    // Ten seconds outlasts the three-second reply timeout and the one-second search window, so
    // those arrive as HDLException codes, not as a TimeoutException.
    return reply.get(10, TimeUnit.SECONDS);
  }

  private static int errorCode(Consumer<Reply> call) throws Exception {
    try {
      // Success means the expected error never came, so the body becomes the assertion message; an
      // AssertionError is not caught below.
      throw new AssertionError(body(call));
    } catch (ExecutionException e) {
      return ((HDLException) e.getCause()).getCode();
    }
  }

  private static void assertBody(String expected, Consumer<Reply> call) throws Exception {
    assertTrue(body(call).contains(expected));
  }

  // The stand-in checks the sign: the names sorted, the empty supplier and the JSON spk left out.
  private Consumer<Reply> applyDeviceSecret(String appSecret, String mac) {
    return r -> link.applyDeviceSecret(RuntimeEnvironment.getApplication(), APP_KEY, appSecret, "", mac, "{}", r);
  }

  private Consumer<Reply> checkAppVersion(String versionCode) {
    return r -> link.checkAppVersion(RuntimeEnvironment.getApplication(), APP_KEY, APP_SECRET, versionCode, APP_CODE, r);
  }

  @Test
  public void applyDeviceSecretGivesEachMacItsOwnSecret() throws Exception {
    // Any record logged under OkHttpClient's logger becomes an AssertionError.
    java.util.logging.Logger.getLogger(OkHttpClient.class.getName()).setFilter(record -> {
      throw new AssertionError("a release build logs " + record.getMessage());
    });
    String secret = body(applyDeviceSecret(APP_SECRET, "A1B2C3D4E5F6"));
    // The same MAC gets the same secret back and another MAC a different one; a wrong app secret
    // fails the sign check with 10001.
    assertEquals(secret, body(applyDeviceSecret(APP_SECRET, "A1B2C3D4E5F6")));
    assertNotEquals(secret, body(applyDeviceSecret(APP_SECRET, "A1B2C3D4E5F7")));
    assertEquals(10001, errorCode(applyDeviceSecret("wrong", "A1B2C3D4E5F6")));
  }

  @Test
  public void checkAppVersionFindsOnlyANewerRelease() throws Exception {
    // Version 2 is older than release 3, so the release comes back; version 3 is not older, the
    // reply has no data, and onSuccess gets null.
    assertBody("\"downloadUrl\":\"https://download.example/demo-app-3.apk\"", checkAppVersion("2"));
    assertEquals("null", body(checkAppVersion("3")));
  }

  @Test
  public void onlyARequestWithoutIgnoreSignHeaderIsSigned() throws Exception {
    RequestBody json = RequestBody.create("{\"mac\":\"A1\",\"spk\":{\"keys\":[1]}}", null);
    for (String ignoreSign : List.of("", "1")) {
      try {
        // Application interceptors run in the order added, so the second one sees the request as
        // EncryptInterceptor passed it on.
        new OkHttpClient.Builder().addInterceptor(new EncryptInterceptor()).addInterceptor(chain -> {
          // Body identity shows whether the body was replaced: it must be with an empty
          // IgnoreSignHeader, and must not be with 1.
          assertEquals(ignoreSign.isEmpty(), json != chain.request().body());
          // Stops the call before any connection; the catch below swallows it.
          throw new IOException("stopped before the network");
        }).build().newCall(new Request.Builder().url("http://127.0.0.1/").header("IgnoreSignHeader", ignoreSign).post(json).build()).execute();
      } catch (IOException stopped) {
      }
    }
  }

  @Test
  public void searchAndAuthenticationCertifyTheSelectedNetwork() throws Exception {
    assertBody("\"network\":\"home\"", link::searchGatewayMulticast);
    // Both search kinds reach the gateway and report its network and IP.
    assertBody("\"ip\":\"127.0.0.1\"", link::searchGatewayBroadcast);
    // Certification is cleared before each way of authenticating, so the check after it proves
    // that way certified.
    HDLLinkConfig.getInstance().setCertified(null, null);
    body(r -> link.startAuthenticateRequest(DEVICE, r));
    assertTrue(link.checkIfCertified());
    HDLLinkConfig.getInstance().setCertified(null, null);
    body(r -> link.sendAuthenticateRequest("127.0.0.1", DEVICE, r));
    assertEquals("gw-0001", link.getParentOid());
    // The gateway refuses an empty MAC with 400.
    assertEquals(400, errorCode(r -> link.sendAuthenticateRequest("127.0.0.1", new AuthenticateRequest("", "s"), r)));
    link.selectNetwork("office");
    // No gateway of office answers within the one-second window, so the search reports -2.
    assertEquals(-2, errorCode(r -> link.startAuthenticateRequest(DEVICE, r)));
  }

  @Test
  public void listsComeFromTheGatewayData() throws Exception {
    assertBody("dev-curtain", link::getDeviceList);
    assertBody("fn-curtain", link::getFunctionList);
    assertBody("brightness", r -> link.getFunctionAttribute(List.of("fn-light"), r));
    assertBody("sc-evening", link::getSceneList);
    assertBody("actions", r -> link.getScene(List.of("sc-evening"), r));
    assertBody("room-hall", link::getRoomList);
    assertBody("fn-curtain", r -> link.getRoomBindList(List.of("room-hall"), r));
    assertBody("lg-night", link::getLogicList);
  }

  @Test
  public void controlsChangeTheGatewayData() throws Exception {
    // Controls change the gateway's state and reads return it; running sc-evening sets the
    // curtain's position to 100.
    body(r -> link.propertyDown(List.of(new DeviceControlRequest("fn-light", "brightness", "80")), r));
    assertBody("\"brightness\":\"80\"", r -> link.propertyRead(List.of("fn-light"), r));
    body(r -> link.controlScene(List.of("sc-evening"), r));
    assertBody("\"position\":\"100\"", r -> link.propertyRead(List.of("fn-curtain"), r));
    body(r -> link.editEnableLogic("lg-night", false, r));
    assertBody("\"enable\":false", link::getLogicList);
    // An unknown function gives 400.
    assertEquals(400, errorCode(r -> link.propertyDown(List.of(new DeviceControlRequest("fn-none", "on_off", "on")), r)));
  }

  @Test
  public void uploadsAreKeptByTheGateway() throws Exception {
    body(r -> link.UploadOidList(new ListUploadRequest(List.of("dev-new")), r));
    body(r -> link.UploadSidList(List.of(new ListSidRequest("fn-new", "New switch")), r));
    body(r -> link.UploadDeviceAuth("A1B2C3D4E5F7", "success", "ok", "auth-7", r));
    // The closing brace checks that the uploaded device entry ends right after its oid.
    assertBody("\"oid\":\"dev-new\"}", link::getDeviceList);
    assertBody("auth-7", link::getDeviceList);
    assertBody("New switch", link::getFunctionList);
  }

  @Test
  public void deleteNetworkEndsTheCertification() throws Exception {
    CountDownLatch deleted = new CountDownLatch(1);
    // The push comes on a receive or reader thread, so the latch is awaited rather than checked at
    // once.
    link.setDeleteNetworkListener(deleted::countDown);
    body(r -> link.deleteNetwork(link.getParentOid(), true, r));
    link.setDeleteNetworkListener(null);
    assertTrue(deleted.await(5, TimeUnit.SECONDS));
    assertFalse(link.checkIfCertified());
    // The certification is gone, so this job fails with -1, as a TCP job does without a gateway
    // IP.
    assertEquals(-1, errorCode(link::getDeviceList));
  }

  @Test
  public void rawMessagesReachTheGatewayAndTheListeners() throws Exception {
    // With a callback, the reply comes back through it over multicast, broadcast and TCP alike.
    assertBody("room-hall", r -> link.udpSendMsg("room/list", "{}", r));
    assertBody("room-hall", r -> link.udpBroadcastSendMsg("room/list", "{}", r));
    assertBody("room-hall", r -> link.tcpSendMsg("room/list", "{}", r));
    link.registerAllTopicsListener(listener);
    // Without callbacks these replies reach only listeners, so three are polled below.
    link.udpSendMsg("logic/list", "{}");
    link.udpBroadcastSendMsg("logic/list", "{}");
    link.tcpSendMsg("logic/list", "{}");
    for (int i = 0; i < 3; i++) assertTrue(received.poll(5, TimeUnit.SECONDS).body.contains("lg-night"));
    link.removeAllTopicsListener(listener);
    // Removing a listener that was never added changes nothing.
    link.removeAllTopicsListener(null);
    EventDispatcher.getInstance().post(new LinkMessage(null, "home", "status", "{}"));
    // Posted after the removal, this message reaches no test listener, so the queue stays empty.
    assertTrue(received.isEmpty());
  }
}
