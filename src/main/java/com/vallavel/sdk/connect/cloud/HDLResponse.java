/*
 * Observes HxHttp.post(). The body string arrives in onNext and is parsed with Gson into the
 * subclass's type argument; a failed stream ends in onError.
 */
package com.vallavel.sdk.connect.cloud;

import com.google.gson.*;

import java.lang.reflect.*;

import io.reactivex.rxjava3.observers.DisposableObserver;

// The cloud's reply {"code":0,"message":"..","data":..}: code 0 gives onResponse with the data
// (null when none), another code or a transport error gives onFailure.
public abstract class HDLResponse<T> extends DisposableObserver<String> {

  public abstract void onResponse(T response);

  public abstract void onFailure(HDLException e);

  @SuppressWarnings("unchecked")
  @Override
  public void onNext(String body) {
    JsonObject reply = JsonParser.parseString(body).getAsJsonObject();
    HDLException error = HDLException.of(reply);
    JsonElement data = reply.get("data");
    // T is read from the subclass's generic superclass, so the subclass must name it, as in new
    // HDLResponse<UpdateInfo>() {..}; a raw subclass fails this cast.
    Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    if (error != null) {
      onFailure(error);
    } else if (data == null || data.isJsonNull()) {
      onResponse(null);
    } else {
      // Gson cannot read an object into a String, so for String the JSON text is passed: data
      // {"v":1} gives the text {"v":1}, while data "abc" gives abc.
      onResponse(type == String.class && !data.isJsonPrimitive() ? (T) data.toString() : GsonUtils.getGson().fromJson(data, type));
    }
  }

  @Override
  public void onError(Throwable e) {
    // A transport failure, such as HxHttp's IOException for a non-2xx status, becomes code -1.
    onFailure(new HDLException(-1, e.toString()));
  }

  @Override
  public void onComplete() {
  }
}
