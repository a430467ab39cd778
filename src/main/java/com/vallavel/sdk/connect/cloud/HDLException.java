/*
 * Carries an integer code beside the message, so callers can tell reply errors from local ones.
 */
package com.vallavel.sdk.connect.cloud;

import com.google.gson.JsonObject;

// A reply's non-zero code and message, or a negative code for a transport error.
public class HDLException extends Exception {

  private final int code;

  public HDLException(int code, String message) {
    super(message);
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  // The error of a reply {"code":..,"message":..}, or null when its code is 0.
  public static HDLException of(JsonObject reply) {
    // Throws when the reply has no code, or has a non-zero code without a message;
    // {"code":400,"message":"x"} gives HDLException(400, "x").
    int code = reply.get("code").getAsInt();
    return code == 0 ? null : new HDLException(code, reply.get("message").getAsString());
  }
}
