/*
 * Sends one report request as a protobuf-encoded POST and turns the outcome into UploadCallback
 * calls. The base URL is the configured server URL if one is set, otherwise a test or production
 * default. The body of a completed response is parsed as SDKReportLogCgiResponseComp. Code 0
 * passes the server's settings to onSuccess. Network failures and exceptions give -1, a missing
 * body gives -3, and a null parse result gives -2. A non-zero server code is only logged.
 */
package com.tencent.klevin.e.report;

import android.text.TextUtils;
import android.util.Log;

import com.tencent.klevin.KlevinSdk;
import com.google.protobuf.nano.MessageNano;
import com.tencent.klevin.core.http.HttpClient;
import com.tencent.klevin.core.http.HttpUtils;
import com.tencent.klevin.protocol.logreport.nano.Logreport;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class LogUploader {
    public static void upload(Logreport.SDKReportLogCgiReqComp sdkReportLogCgiReqComp, final UploadCallback callback) {
        try {
            // The path is appended directly, so the base must end with a slash.
            String baseUrl = !TextUtils.isEmpty(KlevinSdk.getInstance().getConfig().getServerUrl()) ? KlevinSdk.getInstance().getConfig().getServerUrl()
                    : KlevinSdk.getInstance().getConfig().isTestEnv() ? "https://test.api.logreport.example/" : "https://api.logreport.example/";
            String url = baseUrl + "api/v1/sdk/log_report_comp";
            Request request = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(MediaType.parse("application/x-protobuf"), MessageNano.toByteArray(sdkReportLogCgiReqComp)))
                    .build();
            HttpUtils.configure(request, -5);
            // Asynchronous: upload returns before either callback runs.
            HttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (callback != null) {
                        callback.onError(-1, e.toString());
                    }
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        byte[] respData = null;
                        if (!(response == null || response.body() == null)) {
                            // bytes() reads the whole body in one go.
                            respData = response.body().bytes();
                        }
                        if (respData == null) {
                            Log.e("KLEVINSDK_FullLink", "FullLinkLogUploader respData is null");
                            if (callback != null) {
                                callback.onError(-3, "response data is null");
                            }
                            return;
                        }
                        // Malformed data throws here and is reported as -1 by the catch below.
                        Logreport.SDKReportLogCgiResponseComp reportLogCgiResponseComp = Logreport.SDKReportLogCgiResponseComp.parseFrom(respData);
                        if (reportLogCgiResponseComp == null) {
                            Log.e("KLEVINSDK_FullLink", "FullLinkLogUploader code: " + response.code());
                            if (callback != null) {
                                callback.onError(-2, "response body is null");
                            }
                        } else if (reportLogCgiResponseComp.code != 0) {
                            // Neither callback runs in this case, so the caller gets no signal.
                            Log.e("KLEVINSDK_FullLink", "FullLinkLogUploader code: " + reportLogCgiResponseComp.code);
                        } else if (callback != null) {
                            // uploadNum and intervalTime become the batch size and the delay in
                            // seconds in LogReporter.
                            callback.onSuccess(reportLogCgiResponseComp.logLevel, reportLogCgiResponseComp.uploadNum, reportLogCgiResponseComp.intervalTime);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onError(-1, e.toString());
                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.e("KLEVINSDK_FullLink", "FullLinkLogUploader exception:" + e.getMessage());
        } catch (InternalError e) {
            Log.e("KLEVINSDK_FullLink", "FullLinkLogUploader error:" + e.getMessage());
        }
    }

    public interface UploadCallback {
        void onError(int code, String message);

        void onSuccess(int logLevel, int uploadIntervalCount, int uploadInterval);
    }
}
