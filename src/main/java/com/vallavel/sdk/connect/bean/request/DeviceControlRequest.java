/*
 * Gson writes it as one entry of the property/down list, for example
 * {"sid":"fn-light","key":"on_off","value":"on"}.
 */
package com.vallavel.sdk.connect.bean.request;

// Sets the attribute key of the function sid to value.
public class DeviceControlRequest {

  private final String sid;
  private final String key;
  private final String value;

  public DeviceControlRequest(String sid, String key, String value) {
    this.sid = sid;
    this.key = key;
    this.value = value;
  }
}
