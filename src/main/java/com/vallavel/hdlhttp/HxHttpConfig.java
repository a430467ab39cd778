/*
 * Holds the one shared OkHttpClient.Builder from which HxHttp takes its client. Every method is
 * synchronized, so a client is never built from a half-changed interceptor list.
 */
package com.vallavel.hdlhttp;

import android.content.Context;

import java.util.Arrays;

import okhttp3.*;

public class HxHttpConfig {

  private static final HxHttpConfig instance = new HxHttpConfig();

  private OkHttpClient.Builder client = new OkHttpClient.Builder();

  public static HxHttpConfig getInstance() {
    return instance;
  }

  // Starts a fresh set of interceptors. Requests name full URLs.
  public synchronized HxHttpConfig init(Context context, String baseUrl) {
    // Drops every interceptor added before, so interceptors must be added after init().
    client = new OkHttpClient.Builder();
    return this;
  }

  public synchronized HxHttpConfig addInterceptor(Interceptor... interceptors) {
    client.interceptors().addAll(Arrays.asList(interceptors));
    return this;
  }

  synchronized OkHttpClient getClient() {
    // Builds a new client on each call, with the interceptors in the order they were added.
    return client.build();
  }
}
