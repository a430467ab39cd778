/*
 * Listeners are called on the thread that posts, the UDP receive thread or a TCP reader.
 */
package com.vallavel.sdk.common.event;

public interface EventListener {

  // Gets each LinkMessage received, UDP or TCP.
  void onMessage(Object msg);
}
