/*
 * Builds one form-encoded POST and runs it later as an RxJava Observable on the io scheduler,
 * which emits the response body text.
 */
package com.vallavel.hdlhttp;

import java.io.IOException;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import okhttp3.*;

// A form POST through the client of HxHttpConfig; build() ends the params.
public class HxHttp {

  private final Request.Builder request = new Request.Builder();
  private final FormBody.Builder params = new FormBody.Builder();

  public static HxHttp builder() {
    return new HxHttp();
  }

  public HxHttp url(String url) {
    request.url(url);
    return this;
  }

  public HxHttp params(String key, String value) {
    params.add(key, value);
    return this;
  }

  /**
   * Freezes the form: params added after build() are not posted, and without build() the request
   * goes out as a GET.
   */
  public HxHttp build() {
    request.post(params.build());
    return this;
  }

  public Observable<String> post() {
    // The client and the request are fixed when post() is called, not on subscribe, so
    // interceptors added later don't apply; url() must be set first or building throws.
    OkHttpClient client = HxHttpConfig.getInstance().getClient();
    Request built = request.build();
    return Observable.fromCallable(() -> {
      try (Response response = client.newCall(built).execute()) {
        // A non-2xx status becomes an IOException and so reaches onError; each subscription makes
        // a new call.
        if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
        return response.body().string();
      }
    }).subscribeOn(Schedulers.io());
  }
}
