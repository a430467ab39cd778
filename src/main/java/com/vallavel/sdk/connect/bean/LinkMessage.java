/*
 * Gson writes and reads it as the JSON of every datagram and line; fields missing from received
 * JSON stay null.
 */
package com.vallavel.sdk.connect.bean;

// The envelope of each UDP datagram and TCP line; a reply has its request's id, a push none.
public class LinkMessage {

  public final String id;
  /**
   * Stamped from HDLLinkConfig when sent; a search can keep only the replies of one network.
   */
  public final String network;
  public final String topic;
  public final String body;

  public LinkMessage(String id, String network, String topic, String body) {
    this.id = id;
    this.network = network;
    this.topic = topic;
    this.body = body;
  }
}
