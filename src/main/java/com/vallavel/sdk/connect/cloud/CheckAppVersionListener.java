/*
 * Receives a version check's outcome: the parsed release, or an HDLException.
 */
package com.vallavel.sdk.connect.cloud;

import com.vallavel.sdk.connect.bean.response.UpdateInfo;

public interface CheckAppVersionListener {

  // The newer release, or null when there is none.
  void onSuccess(UpdateInfo updateInfo);

  void onError(HDLException e);
}
