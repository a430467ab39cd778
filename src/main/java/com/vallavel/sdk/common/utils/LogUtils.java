/*
 * Writes info-level lines to the Android log under the tag HDLLink.
 */
package com.vallavel.sdk.common.utils;

import android.util.Log;

public class LogUtils {

  public static void i(String msg) {
    Log.i("HDLLink", msg);
  }
}
