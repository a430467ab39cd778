/*
 * Sets clientType: Android on every request through the client it is added to; header() replaces
 * an earlier clientType instead of adding a second.
 */
package com.vallavel.sdk.connect.cloud.interceptor;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.*;

// 添加公共请求头
public class SmartHeaderInterceptor implements Interceptor {

  @NonNull
  @Override
  public Response intercept(@NonNull Chain chain) throws IOException {
    return chain.proceed(chain.request().newBuilder().header("clientType", "Android").build());
  }
}
