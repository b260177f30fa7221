/*
 * Runs an OkHttp request in the background and delivers the outcome on the Android main thread. A
 * successful body is parsed into a JSONObject, and the "shopsql-version" response header is read
 * into MetaData. A body that cannot be read or parsed is reported through onFailure, the same way
 * as a network failure, so each request ends in exactly one callback.
 */
package com.lormerel.closet.data;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public class OKHttpHelper {

    public static class MetaData {
        @Nullable
        public Date versionDate;
    }

    private static String VersionHeader = "shopsql-version";
    /**
     * Reads the part of the header before the first dot as epoch seconds: "100.x" becomes 100 ×
     * 1000 = 100000 ms. A missing or malformed header leaves versionDate null.
     */
    private static MetaData getMetadata(Response response) {
        MetaData metaData = new MetaData();
        try {
            String versionHeader = response.header(VersionHeader);
            String sinceTime = versionHeader.split("\\.")[0];
            metaData.versionDate = new Date(Long.parseLong(sinceTime) * 1000);
        } catch (Exception e) {}

        return metaData;
    }

    public interface CallBackHelper {
        void onResponse(JSONObject data, MetaData metaData);
        void onFailure(Exception e);
    }

    // run request asynchronously
    public static void asyncRequest(Request request, final CallBackHelper callback) {

        // Created on the calling thread but bound to the main looper, so callbacks reach the UI
        // thread whichever thread started the request.
        final Handler mHandler = new Handler(Looper.getMainLooper());

        OkHttpClient client = new OkHttpClient();
        //listen to the http response
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(@NotNull final Call call, @NotNull final Response response) {

                try {
                    // Parsing happens on OkHttp's worker thread, so only the finished JSON is
                    // handed to the main thread.
                    final JSONObject json = new JSONObject(response.body().string());
                    final MetaData metaData = getMetadata(response);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // run on UI thread
                            callback.onResponse(json, metaData);
                        }
                    });
                } catch (Exception e) {
                    // A non-JSON body or an unreadable response takes the failure path instead of
                    // throwing on the worker thread.
                    handleFailure(call, e);
                }
            }

            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                handleFailure(call, e);
            }

            // Shared by both failure paths so that every error is posted to the main thread before
            // the callback sees it.
            private void handleFailure(@NotNull Call call, final Exception e) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(e);
                    }
                });
            }
        });
    }

}
