/*
 * Result of one request matched by id: each request gets at most one call.
 */
package com.vallavel.sdk.connect.callback;

import com.vallavel.sdk.connect.bean.LinkMessage;
import com.vallavel.sdk.connect.cloud.HDLException;

public interface HDLLinkResponseCallBack {

  // The reply's whole envelope; its body has code 0.
  void onSuccess(LinkMessage response);

  /**
   * Carries the reply's own non-zero code, -1 for a send or connect failure, or -2 when nothing
   * came in time.
   */
  void onError(HDLException e);
}
