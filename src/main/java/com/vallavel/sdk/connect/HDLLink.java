/*
 * A single shared object that forwards the app's SDK calls to lower layers. Authentication,
 * gateway search and UDP sends go to HDLAuthSocket. Device, function, scene, room and logic
 * requests and TCP sends go to HDLSocket. Event listeners go to EventDispatcher, and network
 * choice and certification state go to HDLLinkConfig. The two cloud methods set up the shared HTTP
 * client with EncryptInterceptor and SmartHeaderInterceptor, store the key pair on this instance,
 * then call HdlCloudController. EncryptInterceptor reads that key pair back from here when it
 * signs, and results reach callers only through the callbacks they pass in.
 */
package com.vallavel.sdk.connect;

import android.content.Context;

import com.vallavel.hdlhttp.HxHttpConfig;
import com.vallavel.sdk.common.event.DeleteNetworkListener;
import com.vallavel.sdk.common.event.EventDispatcher;
import com.vallavel.sdk.common.event.EventListener;
import com.vallavel.sdk.common.utils.LogUtils;
import com.vallavel.sdk.connect.bean.request.AuthenticateRequest;
import com.vallavel.sdk.connect.bean.request.DeviceControlRequest;
import com.vallavel.sdk.connect.bean.request.ListSidRequest;
import com.vallavel.sdk.connect.bean.request.ListUploadRequest;
import com.vallavel.sdk.connect.callback.HDLLinkCallBack;
import com.vallavel.sdk.connect.callback.HDLLinkResponseCallBack;
import com.vallavel.sdk.connect.cloud.CallBackListener;
import com.vallavel.sdk.connect.cloud.CheckAppVersionListener;
import com.vallavel.sdk.connect.cloud.HdlCloudApi;
import com.vallavel.sdk.connect.cloud.HdlCloudController;
import com.vallavel.sdk.connect.cloud.interceptor.EncryptInterceptor;
import com.vallavel.sdk.connect.cloud.interceptor.SmartHeaderInterceptor;
import com.vallavel.sdk.connect.config.HDLLinkConfig;
import com.vallavel.sdk.connect.socket.HDLAuthSocket;
import com.vallavel.sdk.connect.socket.HDLSocket;

import java.util.List;

import okhttp3.logging.HttpLoggingInterceptor;

public class HDLLink {

    /**
     * Created eagerly when the class loads, so getInstance always returns this one object and
     * every caller shares the key pair and listener held below.
     */
    private static final HDLLink instance = new HDLLink();

    public static HDLLink getInstance() {
        return instance;
    }

    //获取cloud appKey
    private String appKey;
    //获取cloud appSecret
    private String appSecret;
    /**
     * Holds whatever setDeleteNetworkListener last stored; it is public, so other classes can read
     * it directly instead of through a getter.
     */
    public DeleteNetworkListener listener;

    /**
     * EncryptInterceptor calls this on each signed request, so the value in force is the one
     * present when the request runs, not when it was built.
     */
    public String getAppKey() {
        return appKey;
    }

    /**
     * applyDeviceSecret and checkAppVersion overwrite this with their own arguments, so a value
     * set here lasts only until the next of those calls.
     */
    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    /**
     * 获取EVENT事件消息
     *
     * @param listener
     */
    public synchronized void registerAllTopicsListener(EventListener listener) {
        EventDispatcher.getInstance().registerAllTopicsListener(listener);
    }

    /**
     * 删除EVENT事件消息
     *
     * @param listener
     */
    public synchronized void removeAllTopicsListener(EventListener listener) {
        // A null listener returns early and never reaches the dispatcher, whereas
        // registerAllTopicsListener passes its argument on unchecked.
        if (listener == null) return;
        EventDispatcher.getInstance().removeAllTopicsListener(listener);
    }

    /**
     * Replaces any earlier listener; only one is held at a time.
     */
    public synchronized void setDeleteNetworkListener(DeleteNetworkListener listener) {
        this.listener = listener;
    }

    /**
     * 本地判断当前APP是否已认证
     *
     * @return
     */
    public boolean checkIfCertified() {
        return HDLLinkConfig.getInstance().checkIfCertified();
    }

    /**
     * 选择网络，以便于区分socket消息数据封装
     *
     * @param networkName
     */
    public void selectNetwork(String networkName) {
        HDLLinkConfig.getInstance().setNetworkName(networkName);
    }

    /**
     * 获取APP认证所在网络服务OID
     *
     * @return
     */
    public String getParentOid() {
        return HDLLinkConfig.getInstance().getParentOid();
    }

    /**
     * 发送认证请求
     *
     * @param request
     * @param callBack
     */
    public void startAuthenticateRequest(AuthenticateRequest request, HDLLinkCallBack callBack) {
        LogUtils.i("发送认证请求");
        // No target IP is given here; sendAuthenticateRequest below is the variant that addresses
        // a specific IP.
        HDLAuthSocket.getInstance().startAuthenticateRequest(request, callBack);
    }

    /**
     * 向指定IP发送认证请求
     *
     * @param ip
     * @param request
     * @param callBack
     */
    public void sendAuthenticateRequest(String ip, AuthenticateRequest request, HDLLinkCallBack callBack) {
        HDLAuthSocket.getInstance().sendAuthenticateRequest(ip, request, callBack);
    }

    /**
     * 上传设备认证结果
     *
     * @param mac
     * @param result
     * @param message
     * @param auth_code
     * @param callBack
     */
    public void UploadDeviceAuth(String mac, String result, String message, String auth_code, HDLLinkCallBack callBack) {
        // The upload goes through HDLSocket, not HDLAuthSocket, unlike the authentication requests
        // above.
        HDLSocket.getInstance().UploadDeviceAuth(mac, result, message, auth_code, callBack);
    }

    /**
     * 向云端申请设备密钥
     *
     * @param context
     * @param appKey
     * @param appSecret
     * @param supplier
     * @param mac
     * @param spk
     * @param callBack
     */
    public void applyDeviceSecret(Context context, String appKey, String appSecret, String supplier, String mac, String spk, CallBackListener callBack) {
        LogUtils.i("申请设备密钥");
        // init and both interceptors run on every call, so the client always targets
        // BASE_CHINA_URL. EncryptInterceptor adds appKey, timestamp and sign to the body.
        HxHttpConfig.getInstance().init(context, HdlCloudApi.BASE_CHINA_URL)
            .addInterceptor(new EncryptInterceptor(), new SmartHeaderInterceptor());
        // Both keys must be stored on this singleton before the request runs, because
        // EncryptInterceptor reads them back through getAppKey and getAppSecret while signing.
        setAppKey(appKey);
        setAppSecret(appSecret);
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // BODY level logs complete request and response bodies, so debug builds only.
        logging.level(HttpLoggingInterceptor.Level.BODY);
        if (BuildConfig.DEBUG) HxHttpConfig.getInstance().addInterceptor(logging);
        // The result arrives asynchronously through callBack. The Disposable returned by the
        // controller is not kept here.
        HdlCloudController.applyDeviceSecret(supplier, mac, spk, callBack);
    }

    /**
     * 检测app升级
     *
     * @param context
     * @param appKey
     * @param appSecret
     * @param versionCode
     * @param appCode
     * @param listener
     */
    public void checkAppVersion(Context context, String appKey, String appSecret, String versionCode, String appCode, CheckAppVersionListener listener) {
        LogUtils.i("检测更新");
        // Same client setup and key storage as applyDeviceSecret; only the final controller call
        // differs.
        HxHttpConfig.getInstance().init(context, HdlCloudApi.BASE_CHINA_URL)
            .addInterceptor(new EncryptInterceptor(), new SmartHeaderInterceptor());
        setAppKey(appKey);
        setAppSecret(appSecret);
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.level(HttpLoggingInterceptor.Level.BODY);
        if (BuildConfig.DEBUG) HxHttpConfig.getInstance().addInterceptor(logging);
        // versionCode and appCode are sent as the version and appCode fields, and the reply
        // reaches listener as UpdateInfo.
        HdlCloudController.checkAppVersion(versionCode, appCode, listener);
    }

    /**
     * 删除已认证网络
     * 可选择是否强制删除
     *
     * @param oid
     * @param isForce
     * @param callBack
     */
    public void deleteNetwork(String oid, boolean isForce, HDLLinkCallBack callBack) {
        // isForce is passed through unchanged to HDLSocket, which decides what a forced delete
        // does.
        HDLSocket.getInstance().deleteNetwork(oid, isForce, callBack);
    }

    /**
     * 局域网内进行组播式搜索
     *
     * @param callBack
     */
    public void searchGatewayMulticast(HDLAuthSocket.SearchGatewayCallBack callBack) {
        // Multicast and broadcast search share the SearchGatewayCallBack type and differ only in
        // the HDLAuthSocket method they call.
        HDLAuthSocket.getInstance().searchGatewayMulticast(callBack);
    }

    /**
     * 局域网内进行广播式搜索
     *
     * @param callBack
     */
    public void searchGatewayBroadcast(HDLAuthSocket.SearchGatewayCallBack callBack) {
        HDLAuthSocket.getInstance().searchGatewayBroadcast(callBack);
    }

    /**
     * 获取网络内全量设备列表
     *
     * @param callBack
     */
    public void getDeviceList(HDLLinkCallBack callBack) {
        HDLSocket.getInstance().getDeviceList(callBack);
    }

    /**
     * 获取网络内全量功能列表
     *
     * @param callBack
     */
    public void getFunctionList(HDLLinkCallBack callBack) {
        HDLSocket.getInstance().getFunctionList(callBack);
    }

    /**
     * 获取指定功能属性列表
     *
     * @param sids
     * @param callBack
     */
    public void getFunctionAttribute(List<String> sids, HDLLinkCallBack callBack) {
        // sids selects which functions to read attributes for; the list is passed as given.
        HDLSocket.getInstance().getFunctionAttribute(sids, callBack);
    }

    /**
     * 功能控制
     *
     * @param request
     * @param callBack
     */
    public void propertyDown(List<DeviceControlRequest> request, HDLLinkCallBack callBack) {
        // All control requests in the list go to HDLSocket in one call.
        HDLSocket.getInstance().propertyDown(request, callBack);
    }

    /**
     * 读取功能属性
     *
     * @param sids
     * @param callBack
     */
    public void propertyRead(List<String> sids, HDLLinkCallBack callBack) {
        HDLSocket.getInstance().propertyRead(sids, callBack);
    }

    /**
     * 获取全量场景列表
     *
     * @param callBack
     */
    public void getSceneList(HDLLinkCallBack callBack) {
        HDLSocket.getInstance().getSceneList(callBack);
    }

    /**
     * 获取场景信息
     *
     * @param sids
     * @param callBack
     */
    public void getScene(List<String> sids, HDLLinkCallBack callBack) {
        HDLSocket.getInstance().getScene(sids, callBack);
    }

    /**
     * 控制场景
     *
     * @param sids
     * @param callBack
     */
    public void controlScene(List<String> sids, HDLLinkCallBack callBack) {
        HDLSocket.getInstance().controlScene(sids, callBack);
    }

    /**
     * 上传OID列表
     *
     * @param request
     * @param callBack
     */
    public void UploadOidList(ListUploadRequest request, HDLLinkCallBack callBack) {
        HDLSocket.getInstance().UploadOidList(request, callBack);
    }

    /**
     * 上传SID列表
     *
     * @param requestList
     * @param callBack
     */
    public void UploadSidList(List<ListSidRequest> requestList, HDLLinkCallBack callBack) {
        HDLSocket.getInstance().UploadSidList(requestList, callBack);
    }

    /**
     * 获取全量楼层房间列表
     *
     * @param callBack
     */
    public void getRoomList(HDLLinkCallBack callBack) {
        HDLSocket.getInstance().getRoomList(callBack);
    }

    /**
     * 获取房间绑定列表
     *
     * @param uid
     * @param callBack
     */
    public void getRoomBindList(List<String> uid, HDLLinkCallBack callBack) {
        HDLSocket.getInstance().getRoomBindList(uid, callBack);
    }

    /**
     * 获取逻辑信息列表
     *
     * @param callBack
     */
    public void getLogicList(HDLLinkCallBack callBack) {
        HDLSocket.getInstance().getLogicList(callBack);
    }

    /**
     * 启用/禁用逻辑
     *
     * @param sid
     * @param enable
     * @param callBack
     */
    public void editEnableLogic(String sid, boolean enable, HDLLinkCallBack callBack) {
        HDLSocket.getInstance().editEnableLogic(sid, enable, callBack);
    }

    //------------------------------------------------------------------------------------------------------
    /**
     * 按主题直接发送消息内容
     */
    public void udpSendMsg(String topic, String bodyStr, HDLLinkResponseCallBack callBack) {
        // Differs from udpBroadcastSendMsg only in the boolean third argument: false here, true
        // there.
        HDLAuthSocket.getInstance().udpSendMsg(topic, bodyStr, false, callBack);
    }

    public void udpBroadcastSendMsg(String topic, String bodyStr, HDLLinkResponseCallBack callBack) {
        HDLAuthSocket.getInstance().udpSendMsg(topic, bodyStr, true, callBack);
    }

    public void tcpSendMsg(String topic, String bodyStr, HDLLinkCallBack callBack) {
        // HDLAuthSocket.getInstance() runs first with its result unused, so any setup it does on
        // first access happens before the TCP send. Keep this order when editing.
        HDLAuthSocket.getInstance();
        HDLSocket.getInstance().tcpSendMsg(topic, bodyStr, callBack);
    }

    public void udpSendMsg(String topic, String bodyStr) {
        // These overloads without a callback send the same way as those above, but no response is
        // delivered to the caller.
        HDLAuthSocket.getInstance().udpSendMsg(topic, bodyStr, false);
    }

    public void udpBroadcastSendMsg(String topic, String bodyStr) {
        HDLAuthSocket.getInstance().udpSendMsg(topic, bodyStr, true);
    }

    public void tcpSendMsg(String topic, String bodyStr) {
        HDLAuthSocket.getInstance();
        HDLSocket.getInstance().tcpSendMsg(topic, bodyStr);
    }
}
