package com.vallavel.sdk.connect.cloud;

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
}
