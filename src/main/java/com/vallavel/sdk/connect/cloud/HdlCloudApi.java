/*
 * Holds the cloud base URL, taken from the cloud.url system property when it is set, and the two
 * POST paths appended to it.
 */
package com.vallavel.sdk.connect.cloud;

public class HdlCloudApi {

  public static final String BASE_CHINA_URL = System.getProperty("cloud.url", "https://api.cloud.example");
  /**
   * 设备密钥申请 post
   * appKey
   * timestamp
   * sign
   */
  public static final String APPLY_DEVICE_SECRET = "/smart-open/third/device/authByMac";

  /**
   * 版本检测 post
   */
  public static final String CHECK_APP_VERSION_URL = "/basis-footstone/app/appVersion/check";
}
