/*
 * Loads and plays a rewarded video through the ad SDK, then reports a valid reward to a backend
 * and to the game's JavaScript. loadAd requests the ad with this object as listener. The cached
 * callback shows it on the stored activity, and the show callback records its eCPM. Static helpers
 * fill in the device id, channel values and public IP that sendPost later sends. isShowAd is
 * cleared on load error, skip, video error, close and reward arrival, so showAd can start again.
 */
package org.cocos2dx.javascript.page;

import vendor.channel.common.core.ChannelInfo;
import vendor.channel.common.core.ChannelUtil;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.qq.e.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class RewardVideoPage extends BaseAdPage implements TTAdNative.RewardVideoAdListener, TTRewardVideoAd.RewardAdInteractionListener {

    private static final String TAG = RewardVideoPage.class.getSimpleName();

    private static String mDeviceId = "";
    /**
     * Starts at "0" until onAdShow stores the shown ad's value. sendPost reports it as the ecpm
     * field.
     */
    public static String mECPM = "0";
    public static String mFirstchannel = "";
    public static String mSubchannel = "";

    public static String mIP = "";

    /**
     * Base of the report URL. sendPost appends "reward/video?" and a query string.
     */
    public static String mServerUrl = "http://203.0.113.10:5000/api/";
    public static String mIPUrl = "http://checkip.amazonaws.com/";

    /**
     * Created without a Looper argument, so it binds to the Looper of the thread that first loads
     * this class. It only logs each message's "value" string.
     */
    static Handler handler = new Handler(){
        @Override
        public void handleMessage(android.os.Message msg){
            super.handleMessage(msg);
            Bundle data = msg.getData();
            String result = data.getString("value");
            Log.i(TAG, "请求结果"+ ":"+ result);
        }
    };

    /**
     * Run on a worker thread by getIPThred. It posts a fixed message to handler, then does the
     * blocking IP lookup away from the UI thread.
     */
    static Runnable runnable = new Runnable() {
        @Override
        public void run() {
            Message msg = new Message();
            Bundle data = new Bundle();// 存放数据
            data.putString("value", "请求结果");
            msg.setData(data);
            handler.sendMessage(msg); // 向Handler发送消息

            publicIpAddress();

        }
    };

    public static String getCSJEcpm() {
        Log.d(TAG, "Reward getCSJEcpm: \n" + mECPM);

        return mECPM;

    }

    /**
     * Needs AppActivity.m_activity to be set. An empty first or sub channel falls back to "1" or
     * "2". When no channel info is found, both fields keep their current values.
     */
    public static void getChannelInfo() {
        ChannelInfo channel = ChannelUtil.readChannelInfo(AppActivity.m_activity.getApplicationContext());
        Log.i("getChannelInfo"," channelInfo "+channel);
        if (channel != null) {
            channel.getChannel();
            channel.getExtraInfo();
            String firstchannel = ChannelUtil.readChannelValue(AppActivity.m_activity, "firstchannel");
            String subchannel = ChannelUtil.readChannelValue(AppActivity.m_activity, "subchannel");
            if(firstchannel.equals("")) {
                firstchannel = "1";
            }
            if(subchannel.equals("")) {
                subchannel = "2";
            }
            mFirstchannel = firstchannel;
            mSubchannel = subchannel;

            Log.i("getChannelInfo"," getChannelInfo subchannel"+subchannel+" firstchannel:"+firstchannel);
        }
    }

    /**
     * Stores the id that sendPost sends as the imei field.
     */
    public static void getDeviceId(String deviceId) {
        RewardVideoPage.mDeviceId = deviceId;
    }

    /**
     * mIP stays as it was until this thread finishes, so a sendPost before then reports the old
     * value, empty at start.
     */
    public static void getIPThred() {
        new Thread(runnable).start();
    }

    /**
     * Sets the eCPM string that getCSJEcpm returns and sendPost reports.
     */
    public static void printShowInfoNew(String ecpm) {
        RewardVideoPage.mECPM = ecpm;
    }

    /**
     * Blocks the calling thread for the HTTP GET and overwrites mIP, with "" on failure.
     */
    public static String publicIpAddress() {
        mIP = sendGet();
        Log.i(TAG, "publicIpAddress:" + mIP);
        return mIP;
    }

    /**
     * Joins all response lines with no separator, so a one-line reply becomes the bare body text.
     * Any IOException is logged and "" is returned. The connection is disconnected in finally on
     * both paths.
     */
    private static String sendGet() {
        StringBuffer buffer = new StringBuffer();
        HttpURLConnection conn = null;
        try {
            URL url=new URL(mIPUrl);
            conn=(HttpURLConnection)url.openConnection();
            Log.i(TAG, "sendGet---1:");
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "User-Agent");
            Log.i(TAG, "sendGet---3:");
            InputStream inputStream = conn.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line = null;
            while((line = bufferedReader.readLine()) != null){
                buffer.append(line);
            }
            bufferedReader.close();

            Log.i(TAG, "获取ip:" + buffer.toString());
            System.out.println(buffer.toString());
            return buffer.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return "";
    }

    /**
     * Called with "1" when a valid reward arrives. Sends a multipart form of device, channel, app
     * name, IP and eCPM values, and repeats most of them in the URL query.
     */
    public static void sendPost(String status){
        String imei = mDeviceId;
        String model = android.os.Build.MODEL;
        String brand = android.os.Build.MANUFACTURER;

        Log.i(TAG, "sendPost imei:" + imei +" model:" + model + " carrier:" + brand + " eCPM:" + mECPM + " status:" + status + " mIP:" + mIP + " mFirstchannel:" + mFirstchannel +" mSubchannel:" + mSubchannel);

        OkHttpClient client = new OkHttpClient().newBuilder().build();
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("imei",imei)
                .addFormDataPart("first_channel",mFirstchannel)
                .addFormDataPart("sub_channel",mSubchannel)
                .addFormDataPart("first_app", AppActivity.m_activity.getResources().getString(R.string.app_name))
                .addFormDataPart("brand",brand)
                .addFormDataPart("model",model)
                .addFormDataPart("status",status)
                .addFormDataPart("ip",mIP)
                .addFormDataPart("platform","CSJ")
                .addFormDataPart("adv_type","Reward")
                .addFormDataPart("ecpm",mECPM)
                .build();
        final String url = mServerUrl + "reward/" + "video?" + "imei=" + imei + "&first_channel=" + mFirstchannel + "&sub_channel=" + mSubchannel + "&first_app=" + AppActivity.m_activity.getResources().getString(R.string.app_name) +
                "&brand=" + brand + "&model=" + model + "&status=" + status + "&ip=" + mIP;
        Request request = new Request.Builder()
                .url(url)
                .method("POST", body)
                .build();
        // execute() blocks until the response arrives, so it runs on a new thread. The response is
        // closed unread and failures are only logged.
        Runnable networkTask = new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = client.newCall(request).execute();
                    response.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        new Thread(networkTask).start();
    }

    @Override
    public void loadAd() {
        // posId comes from BaseAdPage, where it is "" unless something sets it.
        adSlot = new AdSlot.Builder()
                .setCodeId(posId)
                .setMediationAdSlot(new MediationAdSlot.Builder().build())
                .setOrientation(TTAdConstant.VERTICAL)  //这里可以设置想要获取的广告样式是什么方向的。 VERTICAL:竖屏,HORIZONTAL:横屏
                .build();

        // The outcome arrives through onError, then onRewardVideoAdLoad and onRewardVideoCached,
        // on this object.
        adLoader.loadRewardVideoAd(adSlot, this);
    }

    @Override
    public void onError(int errCode, String errMsg) {
        Log.e(TAG, "onError code:" + errCode + " msg:" + errMsg);

        // Clearing isShowAd lets a later showAd retry. The toast uses AppActivity.m_activity.
        sendErrorEvent(errCode, errMsg);

        isShowAd = false;
        Toast.makeText(AppActivity.m_activity, "errCode: " + errCode + ", errMsg: " + errMsg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRewardVideoAdLoad(TTRewardVideoAd ttRewardVideoAd) {
        Log.i(TAG, "onRewardVideoAdLoad");
        // Only stores the ad and registers this object for the first play and for play-again.
        // Playback waits for the cached callback.
        rvad = ttRewardVideoAd;
        rvad.setRewardAdInteractionListener(this);
        rvad.setRewardPlayAgainInteractionListener(this);
    }

    @Override
    public void onRewardVideoCached() {
        Log.i(TAG, "onRewardVideoCached");
    }

    @Override
    public void onRewardVideoCached(TTRewardVideoAd ttRewardVideoAd) {
        Log.i(TAG, "onRewardVideoCached ttRewardVideoAd");
        // Shows on the activity saved by showAd. If rvad was never set, nothing plays.
        if (rvad != null) {
            rvad.showRewardVideoAd(activity);
        }
    }

    @Override
    public void onAdShow() {
        Log.i(TAG, "onAdShow");

        // Saves the mediation's eCPM for this impression, so a later sendPost reports it.
        if (rvad != null) {
            printShowInfoNew(rvad.getMediationManager().getShowEcpm().getEcpm());
        }
    }

    @Override
    public void onAdVideoBarClick() {
        Log.i(TAG, "onAdVideoBarClick");
    }

    @Override
    public void onAdClose() {
        Log.i(TAG, "onAdClose");
        // Drops the ad reference and reopens showAd for the next request.
        rvad = null;
        isShowAd = false;
    }

    @Override
    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
        String msg = "verify:" + rewardVerify + " amount:" + rewardAmount +
                " name:" + rewardName + " errorCode:" + errorCode + " errorMsg:" + errorMsg;
        Log.e(TAG, "onRewardVerify " + msg);
    }

    @Override
    public void onSkippedVideo() {
        Log.i(TAG, "onSkippedVideo");

        isShowAd = false;
    }

    @Override
    public void onVideoComplete() {
        Log.i(TAG, "onVideoComplete");
    }

    @Override
    public void onVideoError() {
        Log.i(TAG, "onVideoError");

        isShowAd = false;
    }

    @Override
    public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {
        // Cleared before the validity check, so an invalid reward still allows a new ad. Only a
        // valid one reports status "1" and notifies the game.
        isShowAd = false;
        if (!isRewardValid) {
            return;
        }
        sendPost("1");

        // The JavaScript callback is posted to the Cocos GL thread instead of running on the SDK
        // callback's thread.
        AppActivity.m_appactivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("sdk.watchVideoCallBack()");
            }
        });

    }

    /**
     * Holds the current ad from load until onAdClose. It is null before the first load.
     */
    private TTRewardVideoAd rvad;
}
