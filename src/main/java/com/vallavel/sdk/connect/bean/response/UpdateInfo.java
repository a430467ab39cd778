/*
 * Gson target for a version-check release: version, downloadUrl and notes.
 */
package com.vallavel.sdk.connect.bean.response;

public class UpdateInfo {

  public String version;
  public String downloadUrl;
  public String notes;
}
