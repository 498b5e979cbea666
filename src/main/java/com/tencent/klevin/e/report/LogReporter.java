/*
 * Turns SDK log lines and report calls into ReportRecords and uploads them in batches from a
 * single low-priority HandlerThread. init registers a printer with KlevinLogger so that log output
 * also becomes records. report and the printer post what=1 messages, which queue the record and
 * schedule a delayed what=2 flush. reportSync sends level-0 records as what=4, which uploads at
 * once together with queued records. Upload callbacks apply settings sent by the server (maximum
 * level, batch size, delay) and schedule again while records remain. The static flags and settings
 * are shared between the handler thread and those callbacks.
 */
package com.tencent.klevin.e.report;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.base.log.IARMLogPrinter;
import com.tencent.klevin.base.log.KlevinLogger;
import com.tencent.klevin.protocol.logreport.nano.Logreport;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;
import com.tencent.klevin.core.db.ReportRecord;
import com.tencent.klevin.utils.AppUtils;
import com.tencent.klevin.utils.DeviceUtils;
import com.tencent.klevin.utils.NetworkUtils;
import com.tencent.klevin.utils.PriceUtils;

import java.util.ArrayList;
import java.util.List;

public class LogReporter {
    /**
     * Rebuilt on every request by buildApp.
     */
    private static Sspservice.App app;
    private static Handler handler;
    /**
     * True while a delayed what=2 flush is pending, which keeps flushes from piling up.
     */
    private static volatile boolean scheduled = false;
    private static Context context;
    private static int flushDelayMs = 5000;
    /**
     * A lower number means more severe, from 0 for error to 4 for verbose. Records whose level is
     * above this value are dropped; the default of 4 lets every printer level through.
     */
    private static int maxLevel = 4;
    private static final IARMLogPrinter printer = new IARMLogPrinter() {
        @Override
        public void v(String tag, String message) {
            LogReporter.logInternal(tag, message, 4);
        }

        @Override
        public void d(String tag, String message) {
            LogReporter.logInternal(tag, message, 3);
        }

        @Override
        public void i(String tag, String message) {
            LogReporter.logInternal(tag, message, 2);
        }

        @Override
        public void w(String tag, String message) {
            LogReporter.logInternal(tag, message, 1);
        }

        @Override
        public void e(String tag, String message) {
            LogReporter.logInternal(tag, message, 0);
        }

        @Override
        public void e(String tag, String message, Throwable t) {
            // The throwable is not recorded, only the message.
            LogReporter.logInternal(tag, message, 0);
        }

        @Override
        public void s(String tag, String message) {
            LogReporter.logInternal(tag, message, 0);
        }
    };

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    private static ReportRecord buildEntry(String module, String requestId, String cmd, String resultCode,
                                           String errMsg, String param, int logLevel, String message,
                                           String reportState, Sspservice.Position position, int costTime) {
        Logreport.MsgItem item = new Logreport.MsgItem();
        item.module = nonNull(module);
        item.requestId = nonNull(requestId);
        item.cmd = nonNull(cmd);
        item.resultCode = nonNull(resultCode);
        item.errMsg = nonNull(errMsg);
        item.param = nonNull(param);
        item.logLevel = logLevel;
        item.message = nonNull(message);
        item.msgTimestamp = System.currentTimeMillis();
        item.reportState = nonNull(reportState);
        item.positions = position;
        item.costTime = costTime;
        ReportRecord record = new ReportRecord();
        record.setMsgItem(item);
        // The nano time string is the key LogQueue uses to delete stored records.
        record.setNanoTime(String.valueOf(System.nanoTime()));
        return record;
    }

    public LogReporter() {
    }

    public static void init(Context ctx) {
        // A non-null handler makes repeat calls do nothing.
        if (handler == null) {
            // Keeps the application context, which is used for connectivity checks and app info.
            context = ctx.getApplicationContext();
            initHandler();
            KlevinLogger.registerPrinter(printer);
        }
    }

    @SuppressLint("DefaultLocale")
    public static void report(String module, String requestId, String cmd, int resultCode, String errMsg, String param, int logLevel, String message, String reportState, Sspservice.Position position, int costTime) {
        if (!KlevinSdk.getInstance().isLogReportEnabled()) {
            return;
        }
        try {
            if (isLevelEnabled(logLevel)) {
                // resultCode is stored as a string. Exceptions, including any from a missing
                // handler, are printed and not passed to the caller.
                postMessage(buildEntry(module, requestId, cmd, String.valueOf(resultCode), errMsg, param, logLevel, message, reportState, position, costTime));
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    @SuppressLint("DefaultLocale")
    public static void reportSync(String module, String requestId, String cmd, int resultCode, String errMsg, String param, int logLevel, String message, String reportState, Sspservice.Position position, int costTime) {
        if (!KlevinSdk.getInstance().isLogReportEnabled()) {
            return;
        }
        try {
            if (isLevelEnabled(logLevel)) {
                // Works like report, but goes through sendToHandler, so error-level records are
                // uploaded without the flush delay.
                sendToHandler(buildEntry(module, requestId, cmd, String.valueOf(resultCode), errMsg, param, logLevel, message, reportState, position, costTime));
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }

    }

    private static boolean isLevelEnabled(int logLevel) {
        // For example, with maxLevel 2, levels 0, 1 and 2 are kept and levels 3 and 4 are dropped.
        return logLevel <= maxLevel;
    }

    private static void postMessage(ReportRecord record) {
        Message msg = handler.obtainMessage();
        msg.what = 1;
        msg.obj = record;
        handler.sendMessage(msg);
    }

    // Error-level entries are uploaded immediately, others are queued
    private static void sendToHandler(ReportRecord record) {
        Message msg = handler.obtainMessage();
        msg.what = record.getMsgItem().logLevel == 0 ? 4 : 1;
        msg.obj = record;
        handler.sendMessage(msg);
    }

    private static void logInternal(String module, String message, int logLevel) {
        if (!isLevelEnabled(logLevel)) {
            return;
        }
        // Printer records use module "Log" and carry the logger tag in the cmd field.
        postMessage(buildEntry("Log", "", module, "0", "", "", logLevel, message, "", null, 0));
    }

    private static void initHandler() {
        HandlerThread handlerThread = new HandlerThread("LOG_REPORT");
        handlerThread.setPriority(Thread.MIN_PRIORITY);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case 1: {
                            LogQueue.add((ReportRecord) msg.obj);
                            scheduleFlush();
                            return;
                        }
                        case 2: {
                            // Cleared first so that later adds can schedule the next flush. When
                            // offline, the records stay queued.
                            scheduled = false;
                            if (!NetworkUtils.isConnected(context)) {
                                return;
                            }
                            List<ReportRecord> records = LogQueue.drain();
                            // Stored before uploading, so if the upload fails they can still be
                            // reloaded. A successful upload deletes them again.
                            LogQueue.persist(records);
                            upload(records, true);
                            return;
                        }
                        case 4: {
                            // A pending delayed flush is dropped because flushEntry takes queued
                            // records along with this one.
                            cancelScheduled();
                            ReportRecord record = (ReportRecord) msg.obj;
                            LogQueue.saveRecord(record);
                            flushEntry(record);
                            return;
                        }
                    }

                } catch (Throwable e) {
                    // Catching every Throwable keeps the looper thread alive after a failed
                    // message.
                    KlevinManager.reportException(e);
                }
            }
        };
    }

    private static void scheduleFlush() {
        // Only one flush is scheduled at a time, and none while offline or while reporting is off.
        if (scheduled || !NetworkUtils.isConnected(context) || !KlevinSdk.getInstance().isLogReportEnabled()) {
            return;
        }
        scheduled = true;
        if (handler == null) {
            initHandler();
        }
        handler.sendEmptyMessageDelayed(2, flushDelayMs);
    }

    private static void cancelScheduled() {
        if (scheduled) {
            handler.removeMessages(2);
            scheduled = false;
        }
    }

    private static void uploadBatch(List<ReportRecord> records) {
        upload(records, false);
    }

    /**
     * Nothing is sent without a device id, because the ticket in buildRequest is derived from it.
     */
    private static void upload(final List<ReportRecord> records, boolean array) {
        if (records == null || records.size() == 0 || TextUtils.isEmpty(DeviceUtils.getDeviceId())) {
            return;
        }
        Logreport.SDKReportLogCgiReqComp logCgiReqComp = buildRequest(LogQueue.toMsgItems(records));
        LogUploader.upload(logCgiReqComp, new LogUploader.UploadCallback() {
            @Override
            public void onSuccess(int logLevel, int uploadIntervalCount, int uploadInterval) {
                Log.i("KLEVINSDK_FullLink", "cgiUpload onSuccess");
                // Deletes the uploaded records from the store, then loads stored rows into the
                // queue the first time only.
                LogQueue.deleteEntries(records);
                LogQueue.loadFromStore();
                // The setters ignore -2 and -1 respectively, so a missing server value keeps the
                // current setting.
                setMaxLevel(logLevel);
                LogQueue.setMaxBatchSize(uploadIntervalCount);
                setFlushDelay(uploadInterval);
                scheduleIfPending();
            }

            @Override
            public void onError(int code, String message) {
                Log.e("KLEVINSDK_FullLink", "cgiUpload onError code=" + code + " msg=" + message);
                // Before the first load, persisted records come back through loadFromStore.
                // Restoring them here as well would queue them twice.
                if (!LogQueue.needsLoad()) {
                    LogQueue.restore(records);
                }
                LogQueue.loadFromStore();
                scheduleIfPending();
            }
        });
    }

    private static void flushEntry(ReportRecord record) {
        if (!KlevinSdk.getInstance().isLogReportEnabled() || TextUtils.isEmpty(DeviceUtils.getDeviceId())) {
            return;
        }
        List<ReportRecord> single = new ArrayList<>();
        single.add(record);
        // The list starts with the urgent record and is topped up from the queue up to the batch
        // size.
        LogQueue.fill(single);
        uploadBatch(single);
    }

    private static void scheduleIfPending() {
        if (LogQueue.size() > 0) {
            scheduleFlush();
        }
    }

    private static void setMaxLevel(int level) {
        // -2 means the server sent no level.
        if (level == -2) {
            return;
        }
        maxLevel = level;
    }

    private static void setFlushDelay(int delayInSeconds) {
        if (delayInSeconds == -1) {
            return;
        }
        // Converts seconds to milliseconds, for example 10 becomes 10000.
        flushDelayMs = delayInSeconds * 1000;
    }

    private static Logreport.SDKReportLogCgiReqComp buildRequest(List<Logreport.MsgItem> msgItems) {
        Logreport.SDKReportLogCgiReqComp request = new Logreport.SDKReportLogCgiReqComp();
        request.bizId = String.valueOf(1);
        request.env = KlevinSdk.getInstance().getConfig().isTestEnv() ? "dev" : "prod";
        request.msg = msgItems.toArray(new Logreport.MsgItem[msgItems.size()]);
        request.app = buildApp();
        // Milliseconds times 1000; the same string is used for both the ticket and the timestamp
        // field.
        String timestamp = String.valueOf(System.currentTimeMillis() * 1000);
        request.sdkTicket = PriceUtils.generateTicket(DeviceUtils.getDeviceId(), timestamp);
        request.timestamp = timestamp;
        return request;
    }

    private static Sspservice.App buildApp() {
        app = new Sspservice.App();
        // parseLong throws if the configured app id is not numeric.
        app.appId = Long.parseLong(KlevinSdk.getInstance().getConfig().getAppId());
        app.appVer = AppUtils.getVersionName(context);
        app.appPkg = AppUtils.getPackageName(context);
        app.sdkVer = "2.11.0.3";
        return app;
    }
}
