/*
 * Gson writes it as one {"sid","name"} entry of the sid/upload list.
 */
package com.vallavel.sdk.connect.bean.request;

// One function to upload to the gateway.
public class ListSidRequest {

  private final String sid;
  private final String name;

  public ListSidRequest(String sid, String name) {
    this.sid = sid;
    this.name = name;
  }
}
