/*
 * Gathers network round-trip samples and posts them in batches to the net-state URL from
 * ServerConfig. recordSample builds NetInfo entries and, when ten have gathered, hands a copy to
 * an UploadTask on a background executor. Any body whose upload does not end with a "0" reply goes
 * into pendingReports, which RetryUploadTask drains. Both tasks lock on that list when they touch
 * it. persistPendingReports saves unsent samples under the "not_upload" preference, and the
 * constructor moves that stored body into the retry queue and blanks the key.
 */
package com.prinodor.sdk.netstate;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.prinodor.sdk.MLog;
import com.prinodor.sdk.config.ServerConfig;
import com.prinodor.sdk.http.HttpClientHolder;
import com.prinodor.sdk.netstate.model.NetInfo;
import com.prinodor.sdk.netstate.model.NetStateReport;
import com.prinodor.sdk.util.DataEncoder;
import com.prinodor.sdk.util.DeviceUtil;
import com.prinodor.sdk.util.NetworkInfoUtil;
import com.prinodor.sdk.util.ReportSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class NetStateCollector {

    /**
     * Samples since the last batch; only recordSample and persistPendingReports use it, on the
     * caller's thread.
     */
    private ArrayList<NetInfo> pendingInfos;
    /**
     * Bodies waiting for retry, either encoded or, if encoding threw, plain serialized text.
     */
    private ArrayList<String> pendingReports;
    private ServerConfig config;
    private SharedPreferences prefs;
    private Context context;
    /**
     * Cached pool: every task runs at once on an idle or new thread, so uploads and retries can
     * overlap.
     */
    private Executor executor = Executors.newCachedThreadPool();
    private String appId;
    /**
     * Starts at 0, so the first recordSample call always takes a sample.
     */
    private long nextUploadTime;

    public class RetryUploadTask implements Runnable {

        @Override
        public void run() {
            // Sends queued bodies oldest first. Each body is removed after one attempt, whether
            // the call threw or returned, and the response is not checked. Stored strings are
            // posted as they are, with no further encoding. Retry tasks take turns on the queue.
            synchronized (pendingReports) {
                while (pendingReports.size() > 0) {
                    OkHttpClient client = HttpClientHolder.getInstance().getOkHttpClient();
                    RequestBody reqBody = RequestBody.create(MediaType.parse("application/java-achive"),pendingReports.get(0));
                    Request request = new Request.Builder()
                            .url(config.getNetStateUrl()).post(reqBody).build();
                    Call call = client.newCall(request);
                    try {
                        call.execute().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    pendingReports.remove(0);
                }
            }
        }
    }

    public class UploadTask implements Runnable {
        private NetStateReport report;

        UploadTask (NetStateReport report) {
            this.report = report;
        }

        @Override
        public void run() {
            // If encode throws, content keeps the serialized text and that is what gets posted
            // and, on failure, queued.
            String content = ReportSerializer.serialize(this.report);
            OkHttpClient client = HttpClientHolder.getInstance().getOkHttpClient();
            try {
                content = DataEncoder.encode(content);
            } catch (Exception e) {
                e.printStackTrace();
            }
            RequestBody reqBody = RequestBody.create(MediaType.parse("application/java-achive"), content);
            Request request = new Request.Builder()
                    .url(config.getNetStateUrl()).post(reqBody).build();
            Call call = client.newCall(request);
            Response response = null;
            try {
                // Blocks this pool thread until the server replies; an IOException leaves response
                // null, which later counts as a failure.
                response = call.execute();
            } catch (IOException e) {
                e.printStackTrace();
                MLog.w("NetStateCollect", e.getClass().getName() + ":" + e.getMessage());
            }
            if (response != null)
                MLog.d("NetStateCollect", "response:" + response.toString());
            else
                MLog.d("NetStateCollect", "response is null");
            String responseStr = null;
            if(response != null && response.isSuccessful())  {
                try {
                    // The body is read only for a 2xx status, so any other status leaves
                    // responseStr null.
                    responseStr = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                    MLog.w("NetStateCollect", e.getClass().getName() + ":" + e.getMessage());
                }
            } else {
                MLog.d("NetStateCollect", "request fail");
            }
            if (response != null)
                response.close();
            // the server answers "0" on success; anything else is retried later
            if(responseStr == null || !"0".equals(responseStr)) {
                synchronized (pendingReports) {
                    // Locked so this add cannot interleave with a RetryUploadTask removing index
                    // 0. For example, a 500 status or a reply body of "1" both end here.
                    pendingReports.add(content);
                }
                MLog.d("NetStateCollect", "upload fail");
            }
        }
    }

    public NetStateCollector(Context context, String appId, ServerConfig config) {
        this.context = context;
        this.appId = appId;
        pendingInfos = new ArrayList<>();
        pendingReports = new ArrayList<>();
        this.config  = config;
        prefs = context.getSharedPreferences("net_state",Context.MODE_PRIVATE);
        // The key holds a single string, so at most one stored body is recovered.
        loadPendingReports();
    }

    private void  loadPendingReports() {
        String value = prefs.getString("not_upload", null);
        if(value != null && value.length() > 0) {
            pendingReports.add(value);
            // The key is set to "" rather than removed; the length check above treats "" as
            // nothing pending.
            prefs.edit().putString("not_upload", "").commit();
        }
    }

    public void persistPendingReports() {
        // Builds the same report as recordSample but passes pendingInfos itself and does not clear
        // it.
        if(pendingInfos.size() > 0){
            NetStateReport report = new NetStateReport();
            report.setAppId(appId);
            report.setPlatform("android");
            report.setDeviceId(DeviceUtil.getDeviceId());
            report.setOsVersion("Android" + Build.VERSION.RELEASE);
            report.setModel(Build.MODEL);
            report.setNetInfos(pendingInfos);
            String content = ReportSerializer.serialize(report);
            try {
                content = DataEncoder.encode(content);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Each call overwrites the earlier saved value, so only the latest unsent batch
            // survives a restart.
            if(content != null)
                prefs.edit().putString("not_upload",content).commit();
        }
    }

    public void recordSample(String ip, long elapsedTime) {
        // samples are taken at most once every three minutes
        if(System.currentTimeMillis() >= nextUploadTime) {
            NetInfo info = new NetInfo();
            info.setServerIp(ip);
            // The long is narrowed to int, so values above Integer.MAX_VALUE wrap.
            info.setElapsedTime((int) elapsedTime);
            info.setDataTime(System.currentTimeMillis());
            info.setIp(NetworkInfoUtil.getLocalIp());
            info.setNetwork(NetworkInfoUtil.getNetworkType(context));
            info.setOperator(NetworkInfoUtil.getOperator(context));
            pendingInfos.add(info);
            if(pendingInfos.size() >= 10){
                NetStateReport report = new NetStateReport();
                report.setAppId(appId);
                report.setPlatform("android");
                report.setDeviceId(DeviceUtil.getDeviceId());
                report.setOsVersion("Android" + Build.VERSION.RELEASE);
                report.setModel(Build.MODEL);
                // A copy is needed because clear() below runs while the UploadTask may still be
                // serializing the report on another thread.
                ArrayList<NetInfo> array = new ArrayList<>();
                array.addAll(pendingInfos);
                report.setNetInfos(array);
                executor.execute(new UploadTask(report));
                pendingInfos.clear();
            }
            // The window counts from this sample: a sample at 1,000,000 ms blocks sampling until
            // 1,180,000 ms, though calls before then still reach the retry check.
            nextUploadTime = System.currentTimeMillis() + 180 * 1000;
        }
        // Runs on every call while bodies are queued, so repeated calls can start several retry
        // tasks; they take turns, and one that finds the queue empty ends.
        if(pendingReports.size() > 0)
            executor.execute(new RetryUploadTask());
    }
}
