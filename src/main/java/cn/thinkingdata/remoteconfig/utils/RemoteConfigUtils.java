/*
 * Static, stateless helpers for the remote-config fetch cycle. They validate and copy settings,
 * build the JSON request body from device, analytics and user properties, and turn a network
 * response into a FetchResponse. That last step checks the response signature with sha256Sign,
 * then gunzips the payload. A signature mismatch is reported through RemoteConfigAnalytics, and
 * the optional analytics properties come through the same class.
 */
package cn.thinkingdata.remoteconfig.utils;

import android.content.Context;
import android.text.TextUtils;

import cn.thinkingdata.core.network.TDNetResponse;
import cn.thinkingdata.core.preset.TDPresetModel;
import cn.thinkingdata.core.router.provider.IAnalyticsProvider;
import cn.thinkingdata.core.utils.MessageDigestUtils;
import cn.thinkingdata.core.utils.ZipUtils;
import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.core.RemoteConfigStore;
import cn.thinkingdata.remoteconfig.model.FetchResponse;
import cn.thinkingdata.remoteconfig.task.ConfigRequest;
import cn.thinkingdata.remoteconfig.user.UserRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteConfigUtils {

    // 拷贝设置
    public static TDRemoteConfigSettings copySettings(TDRemoteConfigSettings settings) {
        // Copies the settings field by field, then validates the copy. It returns null when appId
        // or serverUrl is empty, removes every space from appId (" ab c" becomes "abc"), and sets
        // an empty templateCode to "default".
        TDRemoteConfigSettings copy = new TDRemoteConfigSettings();
        copy.appId = settings.appId;
        copy.serverUrl = settings.serverUrl;
        copy.templateCode = settings.templateCode;
        copy.mode = settings.mode;

        // Only top-level keys go into a new JSONObject; nested objects and arrays are shared with
        // the original. An exception part-way leaves the copy with no custom params, because
        // setCustomFetchParams is never reached.
        if (settings.getCustomFetchParams() != null) {
            try {
                JSONObject customParams = new JSONObject();
                Iterator<String> keys = settings.getCustomFetchParams().keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    customParams.put(key, settings.getCustomFetchParams().opt(key));
                }

                copy.setCustomFetchParams(customParams);
            } catch (Exception e) {
            }
        }

        if (TextUtils.isEmpty(copy.appId) || TextUtils.isEmpty(copy.serverUrl)) {
            RemoteConfigLogger.logInfo("appId or serverUrl can not be empty");
            return null;
        }

        copy.appId = copy.appId.replace(" ", "");

        if (TextUtils.isEmpty(copy.templateCode)) {
            copy.templateCode = "default";
        }

        return copy;
    }

    /**
     * Result codes: null when netResponse is null; the HTTP status and message for non-200; the
     * body's own code when it is non-zero; -10101 when the timestamp or sign header is missing;
     * -10102 on a signature mismatch; -10100 for any parse, number or gunzip exception. Only code
     * 0 with data filled in means success.
     */
    public static FetchResponse parseResponse(TDNetResponse netResponse, String appId) {

        if (netResponse == null) {
            return null;
        }

        FetchResponse fetchResponse = new FetchResponse();

        if (netResponse.statusCode == 200) {
            String data;

            try {
                JSONObject body = new JSONObject(netResponse.responseData);
                // optInt gives 0 when "code" is absent, so a body without a code is treated as
                // success and moves on to the signature check.
                fetchResponse.code = body.optInt("code");
                fetchResponse.msg = body.optString("msg");

                if (fetchResponse.code != 0) {
                    return fetchResponse;
                }

                data = body.optString("data");
                String timestamp = "";
                String sign = "";

                if (netResponse.responseHeaders != null) {
                    // Only the first value of each header is used; a missing or empty header list
                    // yields an empty string.
                    timestamp = netResponse.responseHeaders.get("timestamp") != null && netResponse.responseHeaders.get("timestamp").size() > 0 ? netResponse.responseHeaders.get("timestamp").get(0) : "";
                    sign = netResponse.responseHeaders.get("sign") != null && netResponse.responseHeaders.get("sign").size() > 0 ? netResponse.responseHeaders.get("sign").get(0) : "";
                }

                if (TextUtils.isEmpty(timestamp) || TextUtils.isEmpty(sign)) {
                    fetchResponse.code = -10101;
                    fetchResponse.msg = "sign not find";
                    return fetchResponse;
                }

                // A non-numeric timestamp header throws NumberFormatException here, which the
                // catch below turns into -10100.
                fetchResponse.timestamp = Long.parseLong(timestamp);
                // The signature covers the raw, still-compressed data string, so it is checked
                // before gunzipping, and the payload is decompressed only after it matches.
                String expectedSign = sha256Sign(timestamp, data);

                if (!TextUtils.equals(sign, expectedSign)) {
                    fetchResponse.code = -10102;
                    fetchResponse.msg = "sign illegal";
                    RemoteConfigAnalytics.trackRiskRecord(appId, "1");
                    return fetchResponse;
                }

                String unGzipStr = ZipUtils.unGzip(data);
                fetchResponse.data = new JSONObject(unGzipStr);
            } catch (Exception e) {
                fetchResponse.code = -10100;
                fetchResponse.msg = e.getMessage();
            }
        } else {
            fetchResponse.code = netResponse.statusCode;
            fetchResponse.msg = netResponse.msg;
        }

        return fetchResponse;
    }

    /**
     * MD5 of the value with a fixed suffix appended.
     */
    public static String md5Sign(String value) {
        return MessageDigestUtils.calculateMD5(value + "td-remote-config");
    }

    /**
     * SHA-256 over timestamp, then data, then a fixed suffix, joined with no separator. The sign
     * header must be built in the same order for parseResponse to accept a response.
     */
    public static String sha256Sign(String timeStamp, String responseData) {
        return MessageDigestUtils.calculateSHA256(timeStamp + responseData + "thinkingdata-remote-config");
    }

    /**
     * Returns null for null input. Otherwise it returns new ConfigRequest objects carrying appId,
     * templateCode, debug and fetchTime, with every other field left as the constructor sets it,
     * so changing a copy does not touch the originals.
     */
    public static ArrayList<ConfigRequest> copyTasks(ArrayList<ConfigRequest> requests) {

        ArrayList<ConfigRequest> copies = null;

        if (requests != null) {
            copies = new ArrayList<>();
            for (ConfigRequest request : requests) {
                ConfigRequest copyRequest = new ConfigRequest(request.appId, request.templateCode);
                copyRequest.debug = request.debug;
                copyRequest.fetchTime = request.fetchTime;
                copies.add(copyRequest);
            }

        }

        return copies;
    }

    /**
     * A null configStore gives an empty object. userRecord is dereferenced without a check, so it
     * must be non-null. A JSONException stops the filling and returns what was built so far.
     */
    public static JSONObject buildRequestParams(Context context, String appId, RemoteConfigStore configStore, UserRecord userRecord) {
        JSONObject jsonObject = new JSONObject();
        if (configStore == null) {
            return jsonObject;
        }
        try {
            jsonObject.put("appid", appId);
            if (!TextUtils.isEmpty(userRecord.localUserId))
                jsonObject.put("local_user_id", userRecord.localUserId);
            jsonObject.put("template_code", configStore.getTemplateCode());
            // Sent as a string: a serverTimestamp of 1700 becomes "1700".
            jsonObject.put("last_fetch_time", configStore.serverTimestamp + "");


            JSONObject requestParams = new JSONObject();

            Map<String, Object> presetProperties = TDPresetModel.getInstance(context).getPresetProperties();
            // JSONObject.put with a null value removes the key, so absent preset properties are
            // left out of the request rather than sent as null.
            requestParams.put("#carrier", presetProperties.get("#carrier"));
            requestParams.put("#os", presetProperties.get("#os"));
            requestParams.put("#bundle_id", presetProperties.get("#bundle_id"));
            requestParams.put("#device_model", presetProperties.get("#device_model"));
            requestParams.put("#system_language", presetProperties.get("#system_language"));
            requestParams.put("#simulator", presetProperties.get("#simulator"));
            requestParams.put("#manufacturer", presetProperties.get("#manufacturer"));
            requestParams.put("#os_version", presetProperties.get("#os_version"));
            requestParams.put("#app_version", presetProperties.get("#app_version"));
            String networkType = TDPresetModel.getInstance(context).getCurrentNetworkType();

            requestParams.put("#network_type", networkType);
            requestParams.put("#device_type", presetProperties.get("#device_type"));
            requestParams.put("#device_id", TDPresetModel.getInstance(context).getDeviceId());

            IAnalyticsProvider analyticsProvider = RemoteConfigAnalytics.getAnalyticsProvider();

            // Zone offset and install time are sent only when the analytics module can be reached.
            if (analyticsProvider != null) {
                Map<String, Object> analyticsProperties = analyticsProvider.getAnalyticsProperties(appId);
                requestParams.put("#zone_offset", analyticsProperties.get("#zone_offset"));
                requestParams.put("#install_time", analyticsProperties.get("#install_time"));
            }
            if (!TextUtils.isEmpty(userRecord.accountId)) {
                requestParams.put("#account_id", userRecord.accountId);
            }
            requestParams.put("#distinct_id", userRecord.distinctId);
            requestParams.put("#client_user_id", userRecord.clientUid);
            // Store params are added last, so a key that matches a preset or user property
            // overwrites it.
            HashMap<String, Object> params = configStore.getParams();
            for (String key : params.keySet()) {
                requestParams.put(key, params.get(key));
            }
            jsonObject.put("request_params", requestParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

}
