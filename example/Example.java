/*
 * Runs the SDK's calls one after another, as an app would, and prints each reply body. The first
 * two calls go to the HTTP cloud: a device secret and an update check. Then, over the local link,
 * it searches for a gateway, authenticates, and controls a device. Each step blocks for its
 * answer, so a later step can use an earlier result: the secret feeds authentication and the found
 * network feeds selection.
 */
package com.vallavel.sdk.connect;

import static com.vallavel.sdk.connect.HDLLinkTest.body;
import static stubs.CloudStub.*;

import android.content.Context;
import com.google.gson.JsonParser;
import com.vallavel.sdk.connect.bean.request.*;
import java.util.List;
import java.util.function.Consumer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import stubs.*;

// The SDK used as an app uses it, against both stand-ins; Robolectric is the Android host.
@RunWith(RobolectricTestRunner.class)
public class Example {

  /**
   * Blocks up to ten seconds for the answer; a failure is rethrown as ExecutionException, which
   * ends run.
   */
  private static String show(String job, Consumer<HDLLinkTest.Reply> call) throws Exception {
    String result = body(call);
    System.out.println(job + ": " + result);
    return result;
  }

  @Test
  public void run() throws Exception {
    new CloudStub(18080);
    new GatewayStub();
    // Port 18080 is where the CloudStub created above listens.
    System.setProperty("cloud.url", "http://127.0.0.1:18080");
    HDLLink link = HDLLink.getInstance();
    Context app = RuntimeEnvironment.getApplication();
    String secret = show("device secret", r -> link.applyDeviceSecret(app, APP_KEY, APP_SECRET, "", "A1B2C3D4E5F6", "", r));
    show("update", r -> link.checkAppVersion(app, APP_KEY, APP_SECRET, "1", APP_CODE, r));
    String found = show("gateway", link::searchGatewayMulticast);
    // A search may answer once per gateway, but the Reply keeps only the first, so the network of
    // the first gateway found is selected.
    link.selectNetwork(JsonParser.parseString(found).getAsJsonObject().getAsJsonObject("data").get("network").getAsString());
    show("authentication", r -> link.startAuthenticateRequest(new AuthenticateRequest("A1B2C3D4E5F6", secret), r));
    show("devices", link::getDeviceList);
    show("control", r -> link.propertyDown(List.of(new DeviceControlRequest("fn-light", "on_off", "on")), r));
    show("read back", r -> link.propertyRead(List.of("fn-light"), r));
    show("scene run", r -> link.controlScene(List.of("sc-evening"), r));
  }
}
