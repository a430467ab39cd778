/*
 * Gson writes the whole object as the oid/upload body, {"oids":[..]}.
 */
package com.vallavel.sdk.connect.bean.request;

import java.util.List;

// The OIDs of the devices to upload to the gateway.
public class ListUploadRequest {

  private final List<String> oids;

  public ListUploadRequest(List<String> oids) {
    this.oids = oids;
  }
}
