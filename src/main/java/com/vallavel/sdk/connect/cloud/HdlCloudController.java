/*
 * Builds the two cloud POST requests through HxHttp by joining the base URL with a path and adding
 * parameters. It subscribes an HDLResponse that forwards success or failure to the caller's
 * listener and returns the Disposable of that subscription.
 */
package com.vallavel.sdk.connect.cloud;

import com.vallavel.hdlhttp.HxHttp;
import com.vallavel.sdk.connect.bean.response.UpdateInfo;

import io.reactivex.rxjava3.disposables.Disposable;

public class HdlCloudController {
  /**
   * 设备密钥申请
   */
  public static Disposable applyDeviceSecret(String supplier, String mac, String spk, CallBackListener callBack) {
    return HxHttp.builder().url(HdlCloudApi.BASE_CHINA_URL + HdlCloudApi.APPLY_DEVICE_SECRET)
        .params("supplier", supplier)
        .params("mac", mac)
        .params("spk", spk)
        .build()
        .post()
        .subscribeWith(new HDLResponse<String>() {
          @Override
          public void onResponse(String response) {
            // A null callBack is allowed; the response is then dropped without error.
            if (callBack != null) {
              callBack.onSuccess(response);
            }
          }

          @Override
          public void onFailure(HDLException e) {
            // Failures are guarded the same way, so a null callBack also drops the error.
            if (callBack != null) {
              callBack.onError(e);
            }
          }
        });

  }

  /**
   * 检测版本更新
   */
  public static Disposable checkAppVersion(String versionCode, String appCode, CheckAppVersionListener listener) {
    // releaseSystem is always sent as Android; only version and appCode come from the caller.
    return HxHttp.builder().url(HdlCloudApi.BASE_CHINA_URL + HdlCloudApi.CHECK_APP_VERSION_URL)
        .params("version", versionCode)
        .params("appCode", appCode)
        .params("releaseSystem", "Android")
        .build()
        .post()
        .subscribeWith(new HDLResponse<UpdateInfo>() {
          @Override
          public void onResponse(UpdateInfo response) {
            // The reply is typed as UpdateInfo by the HDLResponse type argument.
            listener.onSuccess(response);
          }

          @Override
          public void onFailure(HDLException e) {
            listener.onError(e);
          }
        });
  }
}
