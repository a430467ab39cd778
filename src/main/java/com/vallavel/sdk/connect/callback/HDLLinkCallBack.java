/*
 * Lets a caller handle only the reply body; one such callback can still wait in HDLAuthSocket's
 * pending map.
 */
package com.vallavel.sdk.connect.callback;

import com.vallavel.sdk.connect.bean.LinkMessage;

public interface HDLLinkCallBack extends HDLLinkResponseCallBack {

  // The reply's body alone: {"code":0,"message":"..","data":..}
  void onSuccess(String body);

  @Override
  default void onSuccess(LinkMessage response) {
    onSuccess(response.body);
  }
}
