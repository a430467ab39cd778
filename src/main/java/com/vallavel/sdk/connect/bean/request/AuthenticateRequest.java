/*
 * Gson serializes it as the auth body, {"mac":..,"secret":..}.
 */
package com.vallavel.sdk.connect.bean.request;

// The device MAC, and the device secret that the cloud issued for it.
public class AuthenticateRequest {

  private final String mac;
  private final String secret;

  public AuthenticateRequest(String mac, String secret) {
    this.mac = mac;
    this.secret = secret;
  }
}
