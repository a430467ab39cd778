/*
 * Callback for a plain text result or an HDLException.
 */
package com.vallavel.sdk.connect.cloud;

public interface CallBackListener {

  void onSuccess(String response);

  void onError(HDLException e);
}
