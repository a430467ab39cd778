/*
 * Called from the receive path of HDLAuthSocket when a network/deleted push arrives.
 */
package com.vallavel.sdk.common.event;

public interface DeleteNetworkListener {

  // The gateway deleted the certified network, and the certification is cleared.
  void onDeleteNetwork();
}
